// nelkano.basics: one of the app's bundled modules. Favourite games on the home page, deleting
// the games selected in the library, the library entry of Ajustes, and in the player the
// automatic saves, the streaming settings and the capture button.

export function createModule(host) {
  // A stored list of game ids (favourites, games saved automatically) with its revision.
  const read = async (key) => {
    const stored = await host.storage.read(key);
    return {revision: stored.revision, ids: Array.isArray(stored.value) ? stored.value : []};
  };

  // Adds or removes one game id; a write that lost to another one reads again and retries.
  const mark = async (key, gameId, present) => {
    for (;;) {
      const {revision, ids} = await read(key);
      const next = ids.filter((id) => id !== gameId).concat(present ? [gameId] : []);
      if (await host.storage.compareAndSwap(key, revision, next)) return;
    }
  };

  const streamingPanel = async () => {
    const stream = await host.streaming.snapshot();
    const config = stream.config ?? {};
    return {
      kind: 'panel',
      id: 'streaming',
      title: 'Emisión',
      text: `${stream.message} · ${config.width}x${config.height} a ${config.fps} fps, ${config.videoBitrateKbps} kbps`,
      actions: [stream.active ? {label: 'Detener la emisión', actionId: 'streaming-stop'} : {label: 'Emitir', actionId: 'streaming-start'}],
    };
  };

  return {
    async activate() {
      // The host forgets automatic saves when the module stops; the games switched on come back.
      for (const gameId of (await read('autosave')).ids) await host.saves.setAutoSave(true, gameId);
      return null;
    },

    async contributions(context) {
      switch (context.surface) {
        case 'home': {
          const favorites = await read('favorites');
          return [{
            id: 'collections-favorites',
            slot: 'home-section',
            label: 'Favoritos',
            payload: {section: {kind: 'game-carousel', gameIds: favorites.ids, emptyLabel: 'Aún no tienes favoritos'}},
          }];
        }
        case 'game': {
          if (!context.gameId) return [];
          const favorite = (await read('favorites')).ids.includes(context.gameId);
          return [{
            id: 'favorite',
            slot: 'game-header-action',
            label: favorite ? 'Quitar de favoritos' : 'Añadir a favoritos',
            kind: 'toggle',
            checked: favorite,
            icon: favorite ? 'standard:favorite-filled' : 'standard:favorite-outline',
          }];
        }
        case 'library':
          return context.selection.length === 0 ? [] : [{
            id: 'delete-games',
            slot: 'library-selection-action',
            label: 'Eliminar',
            icon: 'standard:delete',
          }];
        case 'settings':
          return [{
            id: 'manage',
            slot: 'settings-section',
            section: 'Biblioteca',
            label: 'Gestionar biblioteca',
            description: 'Juegos, favoritos y eliminación',
            icon: 'assets/collection.png',
          }];
        case 'emulation': {
          if (!context.session || !context.gameId) return [];
          const autosave = (await read('autosave')).ids.includes(context.gameId);
          return [
            {
              id: 'autosave-player',
              slot: 'emulation-settings-section',
              label: 'Guardado automático',
              description: 'Guarda la partida cada minuto',
              kind: 'toggle',
              checked: autosave,
              enabled: context.capabilities.includes('saves.write'),
            },
            {
              id: 'streaming-player',
              slot: 'emulation-settings-section',
              label: 'Emisión',
              description: 'Resolución, calidad y estado de la emisión',
            },
            {
              id: 'capture',
              slot: 'player-system-button',
              label: 'Captura de pantalla',
              actionId: 'CAPTURE',
              icon: 'assets/capture.png',
              payload: {controlId: 'sys-capture'},
            },
          ];
        }
        default:
          return [];
      }
    },

    async dispatch(action, payload, context) {
      switch (action) {
        case 'favorite':
          await mark('favorites', context.gameId, payload.checked);
          return null;
        case 'delete-games':
          // The host asks the player before anything is deleted.
          await host.library.requestDelete(context.selection);
          return null;
        case 'manage': {
          const games = await host.library.all();
          const favorites = (await read('favorites')).ids.filter((id) => games.some((game) => game.id === id));
          return {
            kind: 'panel',
            id: 'manage',
            title: 'Biblioteca',
            text: `${games.length} juegos · ${favorites.length} favoritos. Marca un favorito desde la ficha del juego; mantén pulsado un juego en Biblioteca para seleccionarlo y eliminarlo.`,
          };
        }
        case 'autosave-player':
          await host.saves.setAutoSave(payload.checked, context.gameId);
          await mark('autosave', context.gameId, payload.checked);
          return null;
        case 'streaming-player':
          return streamingPanel();
        case 'streaming-start':
          await host.streaming.start({});
          return streamingPanel();
        case 'streaming-stop':
          await host.streaming.stop();
          return streamingPanel();
        case 'CAPTURE':
          await host.library.capture(context.session);
          return null;
        default:
          return null;
      }
    },

    // Biblioteca's Eliminar row follows the selection: a change there drops this module's cached views.
    onEvent(event) {
      return event.type === 'context-changed' && event.context.surface === 'library' ? true : null;
    },
  };
}
