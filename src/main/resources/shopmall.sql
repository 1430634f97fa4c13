-- The shop's schema, loaded by db/start.sh. Prices are in fen, times in Unix seconds.
CREATE TABLE IF NOT EXISTS pro_class (
  id INT AUTO_INCREMENT PRIMARY KEY,
  parentid INT NOT NULL DEFAULT 0,
  class_status INT NOT NULL DEFAULT 0,
  class_name VARCHAR(100) NOT NULL DEFAULT '',
  eclass_name VARCHAR(100) NOT NULL DEFAULT '',
  order_num INT NOT NULL DEFAULT 0,
  level INT NOT NULL DEFAULT 0,
  child INT NOT NULL DEFAULT 0,
  create_time INT NOT NULL DEFAULT 0,
  isdel INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS pro_product (
  id INT AUTO_INCREMENT PRIMARY KEY,
  pro_model VARCHAR(100) NOT NULL DEFAULT '',
  pro_serials VARCHAR(100) NOT NULL DEFAULT '',
  title VARCHAR(255) NOT NULL DEFAULT '',
  sub_title VARCHAR(255) NOT NULL DEFAULT '',
  class_id INT NOT NULL DEFAULT 0,
  sub_class_id INT NOT NULL DEFAULT 0,
  pro_class_two INT NOT NULL DEFAULT 0,
  pro_class_three INT NOT NULL DEFAULT 0,
  market_price INT NOT NULL DEFAULT 0,
  sale_price INT NOT NULL DEFAULT 0,
  mark_pic VARCHAR(255) NOT NULL DEFAULT '',
  big_pic VARCHAR(255) NOT NULL DEFAULT '',
  stock_num INT NOT NULL DEFAULT 0,
  is_check INT NOT NULL DEFAULT 0,
  class_order_num INT NOT NULL DEFAULT 0,
  index_order_num INT NOT NULL DEFAULT 0,
  summary TEXT,
  content MEDIUMTEXT,
  pro_para VARCHAR(255) NOT NULL DEFAULT '',
  is_recommend INT NOT NULL DEFAULT 0,
  str1 VARCHAR(255) NOT NULL DEFAULT '',
  str2 VARCHAR(255) NOT NULL DEFAULT '',
  str3 VARCHAR(255) NOT NULL DEFAULT '',
  str4 VARCHAR(255) NOT NULL DEFAULT '',
  str5 VARCHAR(255) NOT NULL DEFAULT '',
  orders_num INT NOT NULL DEFAULT 0,
  succ_orders_num INT NOT NULL DEFAULT 0,
  create_time INT NOT NULL DEFAULT 0,
  isdel INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS pro_order (
  id INT AUTO_INCREMENT PRIMARY KEY,
  order_type INT NOT NULL DEFAULT 0,
  mem_userid INT NOT NULL DEFAULT 0,
  order_no VARCHAR(32) NOT NULL DEFAULT '',
  total_market_price INT NOT NULL DEFAULT 0,
  total_sale_price INT NOT NULL DEFAULT 0,
  total_pay_price INT NOT NULL DEFAULT 0,
  logistics_mode VARCHAR(50) NOT NULL DEFAULT '',
  logistics_cost INT NOT NULL DEFAULT 0,
  pay_mode INT NOT NULL DEFAULT 0,
  pay_no VARCHAR(100) NOT NULL DEFAULT '',
  pay_time INT NOT NULL DEFAULT 0,
  trade_status INT NOT NULL DEFAULT 0,
  contact_name VARCHAR(50) NOT NULL DEFAULT '',
  contact_phone VARCHAR(50) NOT NULL DEFAULT '',
  contact_mobile VARCHAR(50) NOT NULL DEFAULT '',
  contact_province VARCHAR(50) NOT NULL DEFAULT '',
  contact_city VARCHAR(50) NOT NULL DEFAULT '',
  contact_area VARCHAR(50) NOT NULL DEFAULT '',
  contact_address VARCHAR(255) NOT NULL DEFAULT '',
  contact_code VARCHAR(20) NOT NULL DEFAULT '',
  message TEXT,
  create_time INT NOT NULL DEFAULT 0,
  isdel INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS pro_order_detail (
  id INT AUTO_INCREMENT PRIMARY KEY,
  mem_userid INT NOT NULL DEFAULT 0,
  order_no VARCHAR(32) NOT NULL DEFAULT '',
  pro_id INT NOT NULL DEFAULT 0,
  buy_num INT NOT NULL DEFAULT 0,
  market_price INT NOT NULL DEFAULT 0,
  sale_price INT NOT NULL DEFAULT 0,
  create_time INT NOT NULL DEFAULT 0,
  isdel INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS pro_order_pay_log (
  id INT AUTO_INCREMENT PRIMARY KEY,
  mem_userid INT NOT NULL DEFAULT 0,
  order_id INT NOT NULL DEFAULT 0,
  order_no VARCHAR(32) NOT NULL DEFAULT '',
  pay_mode INT NOT NULL DEFAULT 0,
  pay_mode_coding VARCHAR(100) NOT NULL DEFAULT '',
  pay_money INT NOT NULL DEFAULT 0,
  pay_status INT NOT NULL DEFAULT 0,
  pay_time INT NOT NULL DEFAULT 0,
  create_ip VARCHAR(50) NOT NULL DEFAULT '',
  remark VARCHAR(255) NOT NULL DEFAULT '',
  create_time INT NOT NULL DEFAULT 0,
  isdel INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- The operation log that every admin edit writes.
CREATE TABLE IF NOT EXISTS sys_log (
  id INT AUTO_INCREMENT PRIMARY KEY,
  gym_group_id INT NOT NULL DEFAULT 0,
  gym_id INT NOT NULL DEFAULT 0,
  ajax_request TEXT,
  title VARCHAR(100) NOT NULL DEFAULT '',
  username VARCHAR(50) NOT NULL DEFAULT '',
  userid INT NOT NULL DEFAULT 0,
  ip VARCHAR(50) NOT NULL DEFAULT '',
  log_type INT NOT NULL DEFAULT 0,
  create_time INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;
