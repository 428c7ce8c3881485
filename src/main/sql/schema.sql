-- The tables of the jobs (PostgreSQL). Applying it again keeps the data.
CREATE TABLE IF NOT EXISTS crontab (
	job_seq serial PRIMARY KEY,
	exec_cmd varchar(200),
	exec_term int DEFAULT 0,
	job_sql_id varchar(50),
	exec_ss varchar(20), exec_mm varchar(20), exec_hh varchar(20),
	exec_dd varchar(20), exec_month varchar(20), exec_week varchar(20),
	arg_1 varchar(500), arg_2 varchar(500), arg_3 varchar(500), arg_4 varchar(500), arg_5 varchar(500),
	arg_6 varchar(500), arg_7 varchar(500), arg_8 varchar(500), arg_9 varchar(500)
);

CREATE TABLE IF NOT EXISTS crontab_log (
	log_seq serial PRIMARY KEY,
	job_seq int,
	job_rslt varchar(500),
	proc_rslt char(1),
	proc_cnt int,
	job_strt_date varchar(8),
	job_end_date varchar(8),
	exec_user_id varchar(20),
	exec_dt timestamp DEFAULT now()
);

-- Requests that come in from a channel (chnl_tc 'TWT': Twitter); acpt_yn 'Y' once accepted.
CREATE TABLE IF NOT EXISTS icm_rqst (
	acpt_seq serial PRIMARY KEY,
	chnl_tc varchar(10),
	chnl_id varchar(100),
	chnl_seq varchar(100),
	chnl_reg_dt varchar(14),
	quest_cntn text,
	acpt_yn char(1) DEFAULT 'N',
	reg_user_id varchar(20),
	reg_dt timestamp DEFAULT now()
);

-- Accepted requests; allc_yn 'Y' once assigned to a user.
CREATE TABLE IF NOT EXISTS icm_acpt (
	acpt_seq int PRIMARY KEY,
	chnl_tc varchar(10),
	allc_yn char(1) DEFAULT 'N',
	reg_user_id varchar(20),
	reg_dt timestamp DEFAULT now()
);

-- The users of a channel and when each was last given a request.
CREATE TABLE IF NOT EXISTS icm_chnl_user (
	chnl_tc varchar(10),
	user_id varchar(20),
	last_allc_dt timestamp,
	PRIMARY KEY (chnl_tc, user_id)
);

CREATE TABLE IF NOT EXISTS icm_allc (
	acpt_seq int,
	proc_user_id varchar(20),
	reg_user_id varchar(20),
	reg_dt timestamp DEFAULT now()
);
