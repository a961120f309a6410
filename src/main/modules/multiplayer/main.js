// nelkano.multiplayer: one of the app's bundled modules.

export function createModule(host) {
  // The online panel of the playing game: its link, or the friends to play with.
  async function panel(session) {
    const me = await host.account.snapshot();
    if (!me.signedIn) return online('Inicia sesión desde Amigos para jugar online.', []);
    // A temporary PS1 game (shared console) invites the friend to its spectator link as 2P.
    const shared = await host.sharedConsole.capabilities(session);
    const link = shared.temporary ? {supported: true} : await host.localLink.capabilities(session);
    if (!link.supported) return online('Este juego no admite partida online.', []);
    const status = shared.temporary ? {active: false} : await host.localLink.status(session);
    if (status.active) return online(status.message, [{label: 'Desconectar', actionId: 'disconnect'}]);
    const reply = await host.network.request({accountUid: me.uid, method: 'GET', path: '/api/nelkano/friends'});
    const friends = reply.status === 200 ? reply.body.friends : [];
    if (friends.length === 0) return online('Añade amigos en Comunidad para jugar online.', []);
    return online(
      shared.temporary ? 'Invita a un amigo a jugar como 2P.' : 'Elige a tu amigo; él también pulsa Partida online y te elige.',
      friends.map((friend) => ({label: friend.displayName || friend.name || 'Jugador', actionId: 'friend:' + friend.uid})),
    );
  }

  function online(text, actions) {
    return {kind: 'panel', id: 'online', title: 'Partida online', text, actions};
  }

  return {
    async activate() { return null; },
    contributions(context) {
      if (context.surface !== 'emulation' || !context.session) return [];
      return [
        // The player's known place for this button: the right rail, below the app's own buttons.
        {
          id: 'multiplayer', slot: 'player-system-button', label: 'Partida online', icon: 'assets/online.png',
          placement: {portrait: {x: 0.915, y: 0.27}, landscape: {x: 0.955, y: 0.27}},
        },
        {id: 'online-settings', slot: 'emulation-settings-section', label: 'Partida online', description: 'Jugar con un amigo', icon: 'assets/online.png'},
      ];
    },
    async dispatch(action, payload, context) {
      const session = context.session;
      if (action === 'multiplayer' || action === 'online-settings') return panel(session);
      if (action.startsWith('friend:')) {
        const friendUid = Number(action.slice('friend:'.length));
        const shared = await host.sharedConsole.capabilities(session);
        if (shared.temporary) {
          await host.streaming.invite({friendUid, sharedConsole: true});
          return {kind: 'close-panel'};
        }
        // The account with the lower number hosts, so both sides take opposite roles without asking.
        const me = await host.account.snapshot();
        await host.localLink.connect(session, {friendUid, players: 2, role: me.uid < friendUid ? 'host' : 'guest'});
        return panel(session);
      }
      if (action === 'disconnect') {
        await host.localLink.stop(session);
        return panel(session);
      }
      return null;
    },
  };
}
