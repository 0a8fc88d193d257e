/*
 * Holds process-wide application settings in static fields: the deployment mode, the environment
 * flags, a key/value settings map, the app record and the table schemas. loadConfig drives
 * startup. It takes the working directory as the base path, prepares the log directory and runs
 * ConfigKit.init. It then derives the environment flags from "env", reads the tag and version
 * files, and, depending on "mode", initialises DBHelper, the app config, the schema, the remote
 * config and the cache in a fixed order. Other classes read the results through static getters,
 * while refreshAppConfig and serialize can later reload or persist parts of the state. Nothing
 * here is synchronised, so every caller sees and changes the same shared values.
 */
package com.eldatra;

import com.blade.kit.DateKit;
import com.blade.kit.GsonKit;
import com.blade.kit.IOKit;
import com.blade.kit.TemplateKit;
import com.google.common.base.Strings;
import com.eldatra.dal.ApiMapper;
import com.eldatra.dal.DBHelper;
import com.eldatra.domain.ZenApp;
import com.eldatra.driver.domain.Table;
import com.eldatra.eventbus.EventBiz;
import com.eldatra.kit.ConfigKit;
import com.eldatra.kit.driver.ConfigVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.SimpleLogger;

public class ZenEnvironment {

	private static final Logger log = LoggerFactory.getLogger(ZenEnvironment.class);

	private static ZenApp app;

	private static boolean dailyStatus = false;

	private static boolean preStatus = false;

	private static boolean onlineStatus = false;

	private static boolean devStatus = false;

	private static boolean upgrade = false; // 更新状态

	private static String homeURI = "/home.html";

	/**
	 * Starts at 9 (not installed); loadConfig only replaces it while it is still 9, and isNoSetup,
	 * isLocalApp and isCloudApp all derive their answers from it.
	 */
	private static int mode = 9;

	private static List<Table> tables;

	private static String _appName;

	private static final String schemaName = "_dbConfig_";

	private static boolean multi = false;

	private static String loginURL = null;

	private static String path = null;

	private static String _tag = "";

	private static String _version = "";

	public static String getVersion(){
		return _version;
	}

	public static ZenApp getApp(){
		return app;
	}

	public static String getTag(){
		return _tag;
	}

	public static String getPath() {
		return path;
	}

	public static void setPath(String _path) {
		path = _path;
	}
	
	public static void setLoginURL(String url){
		ZenEnvironment.loginURL = url;
	}
	
	public static String getLoginURL(){
		return ZenEnvironment.loginURL;
	}

	/**
	 * 本地应用
	 * @return
     */
	public static boolean isLocalApp(){
		// True for modes 3, 4 and 9, so an app that is not yet installed also counts as local.
		return isMysqlPrivate() || isSqlitePrivate() || isNoSetup();
	}

	/**
	 * 云应用
	 * @return
	 */
	public static boolean isCloudApp(){
		// Covers the two cloud modes 0 and 1; a mode of 2 is neither cloud nor local by these
		// checks.
		return mode < 2;
	}

	/**
	 * 是否开启多站点
	 * @return {boolean}
     */
	public static boolean isMulti(){
		return multi;
	}

	/**
	 * 设置多站点
	 * @param _multi
	 */
	public static void setMulti(boolean _multi){
		ZenEnvironment.multi = _multi;
	}

	/**
	 * Settings store filled through set() and read by get/has; keys are trimmed on insert but not
	 * on lookup, so get(" env") misses an entry stored under "env".
	 */
	private static Map<String, String> data = new HashMap<String, String>();

	/**
	 * 应用类型
	 * @return {number} 0个人云应用 1企业云应用 3 Mysql私有部署 4 Sqlite私有部署 9未安装
     */
	public static int getMode() {
		return mode;
	}

	/**
	 * 未安装
	 * @return
     */
	public static boolean isNoSetup(){
		return mode == 9;
	}

	/**
	 * 个人云版
	 * @return
     */
	public static boolean isPersonCloud(){
		return mode == 0;
	}

	/**
	 * 企业云版
	 * @return
     */
	public static boolean isEnterpriseCloud(){
		return mode == 1;
	}

	/**
	 * Mysql线下版
	 */
	public static boolean isMysqlPrivate(){
		return mode == 3;
	}

	/**
	 * Sqlite线下版
	 * @return
     */
	public static boolean isSqlitePrivate(){
		return mode == 4;
	}

	public static boolean isUpgrade() {
		return upgrade;
	}

	public static String getHomeURI(){
		return homeURI;
	}

	public static void setHomeURI(String url){
		homeURI = url;
	}

	/**
	 * 是否进入静态迁移模式
	 * @param upgrade
	 */
	public static void setUpgrade(boolean upgrade) {
		ZenEnvironment.upgrade = upgrade;
	}

	public static void set(String key, String val) {
		key = key.trim();
		// Keys starting with # are treated as comment lines and null values are dropped, so
		// neither reaches the map; a later set with the same key overwrites the earlier value.
		if (key.indexOf("#") == 0 || val == null) {
			return;
		}
		val = val.trim();
		data.put(key, val);
	}

	public static String getAppName() {
		return _appName;
	}

	public static String get(String key) {
		return get(key, "");
	}

	public static String get(String key, String val) {
		// The fallback is returned only when the key is absent; a stored empty string is returned
		// as it is.
		if (data.containsKey(key)) {
			return data.get(key);
		}
		return val;
	}

	public static Boolean has(String key) {
		return data.containsKey(key);
	}

	/**
	 * 导入表结构
	 *
	 * @param content
	 */
	public static void syncTableSchema(String content) {
		// Null or empty content is replaced by an empty JSON array, so parseList always receives
		// an array.
		if (Strings.isNullOrEmpty(content)) {
			content = "[]";
		}
		tables = GsonKit.parseList(content, Table.class);
	}

	public static List<Table> getTables() {
		return tables;
	}

	/**
	 * 根据表名获取table表
	 *
	 * @param name
	 * @return
	 */
	public static Table getTable(String name) {
		// Linear scan by exact, case-sensitive name; the first match wins, and null means no table
		// has that name.
		for (Table table : tables) {
			if (table.getName().equals(name)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Per-app schema lists keyed by app name, loaded lazily by getTableByApp; no entry is removed
	 * here.
	 */
	private static Map<String, List<Table>> schemaCache = new HashMap<String, List<Table>>();

	/**
	 * 根据站点名称获取表配置
	 * @param name
     * @return
     */
	public static Table getTableByApp(String name, String appName) {
		List<Table> tableList = schemaCache.get(appName);
		if (tableList == null) {
			String content = TemplateKit.loadFromDB(schemaName, appName);
			if (Strings.isNullOrEmpty(content)) {
				content = "[]";
			}
			tableList = GsonKit.parseList(content, Table.class);
			// Only non-empty lists are cached, so an app whose stored schema is empty is fetched
			// from the database again on every call.
			if (tableList.size() > 0) {
				schemaCache.put(appName, tableList);
			}
		}
		for (Table table : tableList) {
			if (table.getName().equals(name)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * 初始化数据库表结构
	 */
	private static void initSchema() {
		String content = "";
		// In dev the schema comes from TemplateKit under the _dbConfig_ name; otherwise it comes
		// from config/schema.json under path, and a read failure is logged and leaves content
		// empty, which syncTableSchema turns into no tables.
		if (isDev()) {
			content = TemplateKit.load(schemaName);
		} else {
			String filePath = ZenEnvironment.path + "/config/schema.json";
			try {
				content = IOKit.readToString(filePath);
			} catch (Exception e) {
				log.error("schema error", e);
				e.printStackTrace();
			}
		}
		syncTableSchema(content);
	}

	public static boolean isDaily(){
		return dailyStatus;
	}

	public static boolean isPre() {
		return preStatus;
	}

	public static boolean isOnline() {
		return onlineStatus;
	}

	public static boolean isDev() {
		return devStatus;
	}

	static void loadConfig(String appName) {
        _appName = appName;
        // The working directory becomes the base for the log, config and app.properties files used
        // throughout this class.
        path = System.getProperty("user.dir");
		String logDir = path + "/log";
		//判断/log文件存不存在
        File file = new File(logDir);
        if(!file.isDirectory()){
            file.mkdir();
        }
		SimpleLogger.zenSet(appName, logDir);
		ConfigKit.init(path);
		// Defaults to dev when unset; each known env value turns on exactly one flag, and an
		// unknown value turns on none.
		String env = get("env", "dev");
		if(env.equals("dev")){
			devStatus = true;
		}
		if(env.equals("daily")){
			dailyStatus = true;
		}
		if(env.equals("pre")){
			preStatus = true;
		}
		if (env.equals("online")) {
			onlineStatus = true;
			try{
				String tagFile = ZenEnvironment.path + "/config/tag";
				_tag = IOKit.readToString(tagFile);
			}catch (Exception e){
				log.error("tag file", e);
			}
		}
		// A missing version file leaves _version empty; read errors are logged, not thrown.
		try{
			String versionFile = ZenEnvironment.path + "/config/version";
			File versionPath = new File(versionFile);
			if(versionPath.exists()){
				_version = IOKit.readToString(versionFile);
			}
		}catch (Exception e){
			log.error("version file", e);
		}
		String modeStr = get("mode");
		// This branch runs only while mode is still 9; without a mode setting, only the cache is
		// initialised.
		if(!Strings.isNullOrEmpty(modeStr) && ZenEnvironment.isNoSetup()){ //未安装
			ZenEnvironment.mode = Integer.parseInt(modeStr); //设置应用类型 0: 个人版    1：企业版    3、4：私有部署
			// An explicit mode of 9 reloads the app config and schema and starts the cache, but
			// skips DBHelper and ApiMapper.
			if(ZenEnvironment.isNoSetup()){ //未安装
				refreshAppConfig(); //重载配置文件
				initSchema(); //初始化表结构
				ZenCache.init();//初始化缓存
				return;
			}
			// refreshAppConfig may call DBHelper.getApp, so DBHelper is initialised before it.
			DBHelper.init(); //初始化
			refreshAppConfig(); //重载配置文件
			initSchema(); //初始化表结构
			if(isLocalApp()){
				// Mode 9 has already returned, so mode > 2 here means modes 3 and 4, whose table
				// structure is synced through EventBiz.
				if(ZenEnvironment.mode > 2) {//私有部署
					EventBiz.dbRsync(); //从配置库同步表结构到作用库
				}
			}else{
				ZenData configList = ApiMapper.i().selectConfig(appName); //apiMode每次启动都要去拉取
				// Remote values fill only keys that are not already present, so local settings
				// take precedence over the pulled ones.
				for(String key: configList.getKeys()){
					if(!has(key))
						set(key, configList.get(key));
				}
			}
			ApiMapper.i().init(appName); //获取站点和代理的信息
			ZenCache.init();//初始化缓存
		}else{
			ZenCache.init();//初始化缓存
		}
	}

	/**
	 * 刷新应用配置
	 */
	public static void refreshAppConfig(){
		// Dev and daily always read the app from the database; other environments prefer
		// config/app and fall back to the database when that file is absent.
		if (isDev() || isDaily()) {
			app = DBHelper.getApp(getAppName());
			return;
		}
		String appContent = ZenEnvironment.readFile("/config/app");
		if (appContent == null) {
			app = DBHelper.getApp(getAppName());
			return;
		}

		app = GsonKit.parse(appContent, ZenApp.class);

		String configContent = ZenEnvironment.readFile("/config/app.config");
		if (configContent == null) {
			return;
		}
		List<ConfigVO> configs = GsonKit.parseList(configContent, ConfigVO.class);
		if (configs == null) {
			return;
		}
		// Entries in config/app.config replace same-named entries of the app's config list in
		// place, and new names are ignored; e.g. old [a, b] with new [b', c] becomes [a, b'].
		List<ConfigVO> oldConfigs = app.getConfigs();
		for (int i = 0; i < oldConfigs.size(); i++) {
			for (int j = 0; j < configs.size(); j++) {
				if (oldConfigs.get(i).getName().equals(configs.get(j).getName())) {
					oldConfigs.set(i, configs.get(j));
					break;
				}
			}
		}
	}

	/**
	 * Resolves the relative path under getPath(); returns null when the target is not a regular
	 * file or reading fails, which callers treat as no file.
	 */
	private static String readFile(String path) {
		String appConfigPath = ZenEnvironment.getPath() + path;
		File file = new File(appConfigPath);
		if (!file.isFile()) {
			return null;
		}
		byte[] filecontent = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			in.read(filecontent);
			in.close();
			return new String(filecontent, "UTF-8");
		} catch (Exception e) {
			log.error(path, e);
			return null;
		}
	}

	/**
	 * 配置文件put
	 *
	 * @param param
	 */
	public static void serialize(Map<String, String> param) {
		String profilepath = ZenEnvironment.getPath() + "/app.properties";
		try {
			File propFile = new File(profilepath);
			// Only an existing app.properties is updated; when it is absent, nothing is written
			// and the in-memory settings stay unchanged too.
			if (!propFile.exists()) {
				return;
			}
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(profilepath)) {
				props.load(in);
			}
			// Each pair updates both the properties and the live settings before the whole file is
			// rewritten, with a timestamp comment from DateKit.gmtDate.
			for (String key : param.keySet()) {
				String val = param.get(key);
				props.setProperty(key, val);
				ZenEnvironment.set(key, val);
			}
			OutputStream fos = new FileOutputStream(profilepath);
			props.store(fos, DateKit.gmtDate());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
