package core.rpgmaker.backends.mvmz;

/**
 * One entry of js/plugins.js: the plugin name, its status flag and its description.
 */
public record MvMzPluginInfo(String name, boolean enabled, String description) {
}
