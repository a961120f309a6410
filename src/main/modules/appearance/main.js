// nelkano.appearance: one of the app's bundled modules.

export function createModule(host) {
  // The skins the manifest lists, one action each; Predeterminado goes back to the app's own colours.
  async function panel() {
    const state = await host.appearance.snapshot();
    const current = state.skins.find((skin) => skin.id === state.skin);
    return {
      kind: 'panel',
      id: 'appearance',
      title: 'Tema',
      text: 'Tema actual: ' + (current ? current.label : 'Predeterminado'),
      actions: [{label: 'Predeterminado', actionId: 'skin:'}]
        .concat(state.skins.map((skin) => ({label: skin.label, actionId: 'skin:' + skin.id}))),
    };
  }

  return {
    async activate() { return null; },
    contributions(context) {
      return context.surface === 'settings'
        ? [{id: 'appearance', slot: 'settings-section', category: 'appearance', label: 'Tema', description: 'Colores de la aplicación'}]
        : [];
    },
    async dispatch(action) {
      if (action === 'appearance') return panel();
      if (action.startsWith('skin:')) {
        await host.appearance.apply({skin: action.slice('skin:'.length)});
        return {kind: 'close-panel'};
      }
      return null;
    },
  };
}
