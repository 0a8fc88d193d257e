/*
 * Static entry point for reading, writing, listing and removing configuration kept at two levels,
 * per site and per application. In multi-site mode reads try the current request's site first and
 * fall back to the application, and a single value is taken from an OptionValue by environment:
 * online, pre, otherwise daily. Adds, sets and removals go through the driver chosen in init, so
 * init must run before any of them. After a write, the set methods clear the site cache or refresh
 * the app config so later reads pick up the change.
 */
package com.eldatra.kit;

import com.blade.mvc.WebContext;
import com.google.common.base.Strings;
import com.eldatra.ZenEnvironment;
import com.eldatra.dal.DBHelper;
import com.eldatra.dal.SiteMapper;
import com.eldatra.domain.ZenApp;
import com.eldatra.domain.ZenSite;
import com.eldatra.kit.driver.ConfigOptionVO;
import com.eldatra.kit.driver.ConfigVO;
import com.eldatra.kit.driver.FileConfigDriver;
import com.eldatra.kit.driver.IConfigDriver;
import com.eldatra.kit.driver.MysqlConfigDriver;
import com.eldatra.kit.driver.OptionValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置类
 *
 * <ul>
 * <li> 规则说明
 * 多站点：1.如果有Site变量，优先从站点配置取。2.从应用配置取。
 * </ul>
 */
public class ConfigKit {
    private static final Logger log = LoggerFactory.getLogger(ConfigKit.class);

    /**
     * Stays null until init assigns it, and every add, set and remove call dereferences it.
     */
    private static IConfigDriver configDriver;

    // region [配置其他]

    /**
     * 添加新配置
     */
    public static boolean addBySite(String siteId, String name, String title, int type) {
        // The trailing false is the only difference from addByApp, which passes true with an app
        // name in the same first slot.
        return configDriver.add(siteId, name, title, type, false);
    }

    /**
     * 添加新配置
     */
    public static boolean addByApp(String appName, String name, String title, int type) {
        return configDriver.add(appName, name, title, type, true);
    }

    /**
     * 设置配置
     */
    public static void setBySite(String siteId, String name, List<ConfigOptionVO> data) {
        configDriver.set(siteId, name, data, false);

        // The write comes first and the site is then looked up and handed to removeCache, so the
        // cache is not cleared before the new value is stored.
        ZenSite site = SiteMapper.i().getById(siteId);
        SiteMapper.i().removeCache(site);
    }

    /**
     * 设置配置
     */
    public static void setBySite(String siteId, String name, OptionValue data) {
        configDriver.set(siteId, name, data, false);

        ZenSite site = SiteMapper.i().getById(siteId);
        SiteMapper.i().removeCache(site);
    }

    /**
     * 设置配置
     */
    public static void setByApp(String app, String name, List<ConfigOptionVO> data) {
        configDriver.set(app, name, data, true);

        // The app-level counterpart of clearing the site cache: the environment's app config is
        // reloaded after the driver write.
        ZenEnvironment.refreshAppConfig();
    }

    /**
     * 设置配置
     */
    public static void setByApp(String app, String name, OptionValue data) {
        configDriver.set(app, name, data, true);

        ZenEnvironment.refreshAppConfig();
    }

    // endregion

    // region [配置按照]

    /**
     * 获取处理过的数据
     */
    public static String get(String name) {

        // 如果是多站点模式 (优先从DB里面取)
        if (ZenEnvironment.isMulti()) {
            // 但是站点下没有此配置，就到下一级，应用配置里查找
            String content = getBySite(name);
            // A null here means either no site is bound to the request or the site has no such
            // key, and both fall through to the application value. A non-null empty string is
            // still returned as the site's value.
            if (content != null) {
                return content;
            }
        }
        return getByApp(name);
    }

    /**
     * 获取处理过的数据
     */
    public static String get(String group, String name) {

        // getGroup returns the whole site group when one exists, so the app group is never
        // consulted for the key. If the site group "mail" lacks "host" but the app group has it,
        // this still returns null.
        List<ConfigOptionVO> options = getGroup(group);
        if (options == null) {
            return null;
        }

        for (ConfigOptionVO optionVO : options) {
            // The first matching key wins when a group holds duplicates.
            if (optionVO.getKey().equals(name)) {
                return optionVO.getValue();
            }
        }
        return null;
    }

    /**
     * 获取组
     */
    public static List<ConfigOptionVO> getGroup(String name) {

        // 如果是多站点模式 (优先从DB里面取)
        if (ZenEnvironment.isMulti()) {
            // 但是站点下没有此配置，就到下一级，应用配置里查找
            List<ConfigOptionVO> config = getGroupBySite(name);
            if (config != null) {
                return config;
            }
        }
        return getGroupByApp(name);
    }

    /**
     * 获取处理过的数据
     */
    public static String getBySite(String name) {
        ZenSite site = WebContext.get().getZenSite();
        if (site == null) {
            return null;
        }

        OptionValue optionValue = site.config(name);
        if (optionValue == null) {
            return null;
        }

        // Any environment that is neither online nor pre, such as dev, reads the daily value.
        if (ZenEnvironment.isOnline()) {
            return optionValue.getOnline();
        } else if (ZenEnvironment.isPre()) {
            return optionValue.getPre();
        }
        return optionValue.getDaily();
    }

    /**
     * 获取组
     */
    public static List<ConfigOptionVO> getGroupBySite(String name) {
        ZenSite site = WebContext.get().getZenSite();
        if (site == null) {
            return null;
        }

        return site.group(name);
    }

    // endregion

    // region [配置应用]

    /**
     * 获取处理过的数据
     */
    public static String getByApp(String group, String name) {
        List<ConfigOptionVO> configOptionVOList = getGroupByApp(group);
        if (configOptionVOList == null) {
            return null;
        }
        for (ConfigOptionVO optionVO : configOptionVOList) {
            if (optionVO.getKey().equals(name)) {
                return optionVO.getValue();
            }
        }
        return null;
    }

    /**
     * 获取处理过的数据
     */
    public static String getByApp(String name) {
        OptionValue optionValue = ZenEnvironment.getApp().config(name);
        if (optionValue == null) {
            return null;
        }

        if (ZenEnvironment.isOnline()) {
            return optionValue.getOnline();
        } else if (ZenEnvironment.isPre()) {
            return optionValue.getPre();
        }
        return optionValue.getDaily();
    }

    /**
     * 获取组
     */
    public static List<ConfigOptionVO> getGroupByApp(String name) {
        return ZenEnvironment.getApp().group(name);
    }

    // endregion

    // region [配置列表]

    /**
     * 获取站点的全部配置
     */
    public static List<ConfigVO> selectBySite(String siteId) {
        // Reads through SiteMapper rather than the driver. It returns null for an unknown site, as
        // opposed to a site with an empty config list.
        ZenSite zenSite = SiteMapper.i().getById(siteId);
        if (zenSite == null) {
            return null;
        }
        return zenSite.getConfigs();
    }

    /**
     * 获取应用的全部配置
     */
    public static List<ConfigVO> selectByApp(String appName) {
        ZenApp zenApp = DBHelper.getApp(appName);
        if (zenApp == null) {
            return null;
        }
        return zenApp.getConfigs();
    }

    // endregion

    // region [删除配置]

    /**
     * 删除配置项目
     */
    public static void removeBySite(String siteId, String name) {
        configDriver.remove(siteId, name, false);
    }

    /**
     * 删除配置项目
     */
    public static void removeByApp(String appName, String name) {
        configDriver.remove(appName, name, true);
    }

    // endregion

    // region [初始化]

    /**
     * 初始化
     */
    public static void init(String path) {
        Properties pps = new Properties();

        // The fixed path is tried first, and the second path is read only when the first file is
        // absent.
        String appConfig = "/etc/zeto/zen.properties";
        File propFile = new File(appConfig);
        try {
            if (propFile.exists()) {
                try (FileInputStream in = new FileInputStream(appConfig)) {
                    pps.load(in);
                }
            } else {
                appConfig = "D:\\data\\zen.properties";
                propFile = new File(appConfig);
                if (propFile.exists()) {
                    try (FileInputStream in = new FileInputStream(appConfig)) {
                        pps.load(in);
                    }
                }
            }

            // Runs even when neither file was found; in that case it returns early because the
            // Properties object is empty.
            setEnvironment(pps);

            // app.properties loads into the same Properties object, so its keys replace same-named
            // earlier ones. setEnvironment then pushes every key again, including those from the
            // first file.
            appConfig = path + "/app.properties";
            propFile = new File(appConfig);
            if (propFile.exists()) {
                try (FileInputStream in = new FileInputStream(appConfig)) {
                    pps.load(in);
                }
                setEnvironment(pps);
            }

        } catch (IOException e) {
            // An I/O failure is only printed. Execution still reaches the driver choice below,
            // which uses whatever keys were already set.
            e.printStackTrace();
        }

        // Any value other than "true" (ignoring case), including a missing one, selects
        // single-site mode.
        ZenEnvironment.setMulti(Boolean.parseBoolean(ZenEnvironment.get("multi")));
        if (ZenEnvironment.isMulti()) {
            configDriver = new MysqlConfigDriver();
        } else {
            // With no "env" key the default "dev" selects MysqlConfigDriver. For example,
            // env=online in single-site mode selects FileConfigDriver.
            String env = ZenEnvironment.get("env", "dev");
            if (env.equals("dev") || env.equals("daily")) {
                configDriver = new MysqlConfigDriver();
            } else {
                configDriver = new FileConfigDriver();
            }
        }
    }

    // endregion

    // region [private] 设置配置

    /**
     * 设置配置到配置中
     */
    private static void setEnvironment(Properties pps) {
        if (pps.isEmpty()) {
            return;
        }

        Enumeration enumer = pps.propertyNames();
        while (enumer.hasMoreElements()) {
            String strKey = (String) enumer.nextElement();
            String strValue = pps.getProperty(strKey);
            // Empty values are skipped. If the first file sets key=a and app.properties has key=
            // with no value, the environment keeps a.
            if (!Strings.isNullOrEmpty(strValue)) {
                ZenEnvironment.set(strKey, strValue);
            }
        }
    }

    // endregion
}
