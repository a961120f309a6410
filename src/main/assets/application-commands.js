// Read by RuntimeSession after its bootstrap, before the module's entry is loaded. It defines the
// two functions the session then uses to rebuild __host:
//   __host = __withPagedCatalogs(__host, call)
//   __host = {...__host, commands: __createApplicationCommands(__host, call)}
// `call(method, args)` sends one host call and returns a Promise of its value.

// library.list and saves.list answer one page ({offset, limit}, at most 128 items); all() walks
// the pages until a short one arrives.
globalThis.__withPagedCatalogs = (host, call) => {
  const paged = (family) => {
    const list = (options) => call(family + '.list', options === undefined ? [] : [options]);
    const all = async (options = {}) => {
      const limit = options.limit ?? 128;
      const items = [];
      for (let offset = options.offset ?? 0; ; offset += limit) {
        const page = await list({...options, offset, limit});
        items.push(...page);
        if (page.length < limit) return items;
      }
    };
    return Object.freeze({...host[family], list, all});
  };
  return Object.freeze({...host, library: paged('library'), saves: paged('saves')});
};

// The app's command surface ("commands.ui"): each helper sends one {action, ...} request.
globalThis.__createApplicationCommands = (host, call) => {
  const ui = (request) => call('commands.ui', [request]);
  return Object.freeze({
    ui,
    recentGame: () => ui({action: 'games.recent'}),
    renameGame: (gameId, name) => ui({action: 'game.rename', gameId, name}),
    settings: Object.freeze({
      list: () => ui({action: 'settings.list'}),
      invoke: (id, value) => ui({action: 'settings.invoke', id, value}),
    }),
    openControls: () => ui({action: 'controls.open'}),
    modules: Object.freeze({
      list: () => ui({action: 'modules.list'}),
      open: () => ui({action: 'modules.open'}),
      install: (query) => ui({action: 'modules.install', query}),
      enable: (moduleId) => ui({action: 'modules.enable', moduleId}),
      disable: (moduleId) => ui({action: 'modules.disable', moduleId}),
      uninstall: (moduleId) => ui({action: 'modules.uninstall', moduleId}),
    }),
    deleteSave: (saveId) => ui({action: 'saves.delete', saveId}),
  });
};
