-- The four tables the agent services read and write.
CREATE TABLE IF NOT EXISTS t_mpdm_ag_bizdata (
    fid BIGINT PRIMARY KEY,
    fmsgtype VARCHAR(100),
    funiquetype VARCHAR(100),
    funiqueid BIGINT,
    funiquesub_aid BIGINT,
    funiquesub_bid BIGINT,
    fentitynumber VARCHAR(100),
    fbillno VARCHAR(100),
    fbillid BIGINT,
    fbillentryid BIGINT,
    fbizdata VARCHAR(100),
    fbizdata_tag VARCHAR,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_mpdm_ag_category (
    fid BIGINT PRIMARY KEY,
    ftype VARCHAR(100),
    fnumber VARCHAR(200),
    fname VARCHAR(200),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_mpdm_rptpage_cache (
    fid BIGINT PRIMARY KEY,
    fagent VARCHAR(100),
    ftype VARCHAR(100),
    frptpageid VARCHAR(200),
    frptparams VARCHAR,
    fupdatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_mpdm_agentconfig (
    fid BIGINT PRIMARY KEY,
    fuser_id VARCHAR(50),
    fagent VARCHAR(100),
    fconfig_type VARCHAR(100),
    fconfig VARCHAR
);
