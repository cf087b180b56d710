/*
 * Discovers modules at startup. init reads a list of manifest names from the classpath resource
 * META-INF/module-info.manifest. Each name is then read from META-INF/module/ with ConfigReader,
 * built into a ModuleDefinition and registered in a static map keyed by module name.
 * getScenarioLoaders and getAgentLoaders derive maps from that registry, so they return empty maps
 * until init has loaded something. The two findManifests helpers search a directory tree or jar
 * for files ending in -domain.manifest.
 */
package com.telvetia.ds.module;

import com.telvetia.ds.common.agent.Agent;
import com.telvetia.ds.common.entity.keys.ModuleDefinition;
import com.telvetia.ds.common.scenario.loader.ScenarioLoader;
import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.common.tool.ConfigReader;
import com.telvetia.ds.common.tool.TextStreams;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleLoader {

    private static final Logger LOG = LoggerFactory.getLogger(ModuleLoader.class);

    private static final ModuleLoader INSTANCE = new ModuleLoader();

    /**
     * A static registry shared by all callers. When two manifests declare the same module name,
     * the one loaded later replaces the earlier one, and the load order follows HashSet iteration.
     */
    private static final Map<String, ModuleDefinition> modules = new HashMap<>();

    private ModuleLoader() {

    }

    public void init() {
        long start = System.currentTimeMillis();
        // A set, so a name listed twice in the manifest list is loaded only once.
        Set<String> manifestSet = new HashSet<>();

        // 从 META-INF/module-info.manifest 中读取模块清单
        try(InputStream is = ModuleLoader.class.getClassLoader()
                .getResourceAsStream("META-INF/module-info.manifest")) {
            List<String> fileNames = TextStreams.readLines(is);
            if (!CollectionUtils.isEmpty(fileNames)) {
                manifestSet.addAll(fileNames);
            }
        } catch (Exception ex) {
            // A missing or unreadable list is logged here. The set then stays empty and init
            // returns below.
            LOG.error("init ex ", ex);
        }

        // With no names, nothing is loaded and the timing line is not logged.
        if (manifestSet.size() == 0) {
            return;
        }

        LOG.info("manifestSet {}", manifestSet);
        loadModules(manifestSet);
        // The count is of distinct module names. It can be smaller than the manifest list when
        // loads fail or names collide.
        LOG.info("load module count {}, cost {}ms", modules.size(),
                System.currentTimeMillis() - start);
    }

    /**
     * 递归遍历指定目录下面的文件, 寻找以 -domain.manifest 结尾的文件
     */
    private static List<String> findManifests(String uri) {
        List<String> list = new ArrayList<>();

        // Walks the tree depth-first. A regular file counts only if its path ends in
        // -domain.manifest, and a directory contributes the matches of all its children. For
        // example, a directory holding a/x-domain.manifest returns that file's path, built from
        // the given uri.
        File file = new File(uri);
        if (file.isFile() && uri.endsWith("-domain.manifest")) {
            list.add(uri);
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for(File f : files) {
                List<String> subDirList = findManifests(f.getPath());
                if (subDirList.size() > 0) {
                    list.addAll(subDirList);
                }
            }
        }

        return list;
    }

    /**
     * Returns entry names as paths inside the jar, not file-system paths, and logs each match.
     */
    private static List<String> findManifestsInJar(JarFile jarFile) {
        List<String> list = new ArrayList<>();

        Enumeration<JarEntry> enumeration = jarFile.entries();
        while (enumeration.hasMoreElements()) {
            JarEntry jarEntry = enumeration.nextElement();
            String entryName = jarEntry.getName();
            if (!entryName.endsWith("-domain.manifest")) {
                continue;
            }
            LOG.info("module manifest {}", entryName);
            list.add(entryName);
        }

        return list;
    }

    private static void loadModules(Set<String> manifestSet) {
        for (String name : manifestSet) {
            // Names are resolved relative to META-INF/module/. For example, "nav.manifest" becomes
            // "META-INF/module/nav.manifest".
            String manifestPath = "META-INF/module/" + name;
            LOG.info("load module manifest {}", manifestPath);
            try (InputStream is = ModuleLoader.class.getClassLoader().getResourceAsStream(manifestPath)) {
                // A failure in one manifest is logged and skipped, and the remaining names still
                // load.
                ConfigReader configReader = new ConfigReader(manifestPath);
                configReader.load(is);
                ModuleDefinition module = new ModuleDefinition(configReader);
                modules.put(module.name, module);
            } catch (Exception ex) {
                LOG.error("parseModuleManifest ex ", ex);
            }
        }
    }

    public static ModuleLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a fresh map on each call and leaves out modules without a scenarioLoader. Changing
     * the returned map does not touch the registry.
     */
    public Map<String, ScenarioLoader> getScenarioLoaders() {
        Map<String, ScenarioLoader> map = new HashMap<>();
        for (Map.Entry<String, ModuleDefinition> entry : modules.entrySet()) {
            ModuleDefinition module = entry.getValue();
            if (module.scenarioLoader == null) {
                continue;
            }
            map.put(module.name, module.scenarioLoader);
        }
        return map;
    }

    /**
     * Same projection as getScenarioLoaders, but for agentDispatcher. Modules without one are
     * omitted.
     */
    public Map<String, Agent> getAgentLoaders() {
        Map<String, Agent> map = new HashMap<>();
        for (Map.Entry<String, ModuleDefinition> entry : modules.entrySet()) {
            ModuleDefinition module = entry.getValue();
            if (module.agentDispatcher == null) {
                continue;
            }
            map.put(module.name, module.agentDispatcher);
        }
        return map;
    }
}
