-- Stand-in data for the TimesTen table that the 002_oracle load-balance driver counts.
-- The H2 url runs it on every connection (INIT=RUNSCRIPT), so it only adds what is missing.
CREATE SCHEMA IF NOT EXISTS vcgw3;
CREATE TABLE IF NOT EXISTS vcgw3.subscriber_postpaid_bccs (
    sub_id NUMBER(10) PRIMARY KEY,
    isdn VARCHAR2(20) NOT NULL
);
MERGE INTO vcgw3.subscriber_postpaid_bccs KEY (sub_id) VALUES (1, '84900000001'), (2, '84900000002'), (3, '84900000003');
