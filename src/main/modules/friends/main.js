// nelkano.friends: the Nelkano account of the app. Comunidad's "Iniciar sesión" (the community-account event) opens
// its sign-in form (whose "Crear cuenta" registers a new account), its profile button the profile; the home shortcut
// and the settings entries reach the same, and signing out.

export function createModule(host) {
  const signIn = (text) => ({
    kind: 'panel', layout: 'form', id: 'sign-in', title: 'Iniciar sesión', text,
    fields: [
      {id: 'email', kind: 'text', label: 'Correo electrónico', required: true},
      {id: 'password', kind: 'password', label: 'Contraseña', required: true},
    ],
    actions: [{actionId: 'login', label: 'Entrar'}, {actionId: 'sign-up', label: 'Crear cuenta', submitFields: false}],
  });
  // The new account's form, with the fields account.register takes (the birth date as the server reads it).
  const signUp = (text) => ({
    kind: 'panel', layout: 'form', id: 'register', title: 'Crear cuenta', text,
    fields: [
      {id: 'name', kind: 'text', label: 'Nombre', required: true},
      {id: 'email', kind: 'text', label: 'Correo electrónico', required: true},
      {id: 'password', kind: 'password', label: 'Contraseña', required: true},
      {id: 'password_confirm', kind: 'password', label: 'Repite la contraseña', required: true},
      {id: 'birth_date', kind: 'text', label: 'Fecha de nacimiento (AAAA-MM-DD)', required: true},
      {id: 'terms', kind: 'checkbox', label: 'Acepto los términos', initial: false},
    ],
    actions: [{actionId: 'register', label: 'Crear cuenta'}],
  });
  const profile = (account) => ({
    kind: 'panel', layout: 'form', id: 'profile', title: 'Perfil', text: `${account.name} · ${account.email}`,
    actions: [{actionId: 'logout', label: 'Cerrar sesión', submitFields: false}],
  });
  // The account as last read: at the start, after signing in or out here, and when the app says it changed.
  let current = {signedIn: false};
  const read = async () => { current = await host.account.snapshot({cached: true}); };
  // The profile when asked for it and signed in, otherwise the sign-in form.
  const account = async (wantsProfile) => {
    await read();
    return wantsProfile && current.signedIn ? profile(current) : signIn('Inicia sesión con tu cuenta de Nelkano.');
  };
  return {
    async activate() { await read(); return null; },
    contributions(context) {
      if (context.surface === 'home') {
        return [{id: 'friends', slot: 'home-section', label: 'Amigos', icon: 'assets/friends.png', actionId: 'account'}];
      }
      if (context.surface !== 'settings') return [];
      const entries = [{id: 'account', slot: 'settings-section', label: 'Cuenta de Nelkano',
        description: current.signedIn ? current.email : 'Sin iniciar sesión', actionId: 'account'}];
      if (current.signedIn) entries.push({id: 'logout', slot: 'settings-section', label: 'Cerrar sesión', actionId: 'logout'});
      return entries;
    },
    async onEvent(event) {
      if (event.type === 'account-changed') await read();
      return event.type === 'community-account' ? account(event.profile) : null;
    },
    async dispatch(action, payload) {
      if (action === 'account') return account(true);
      if (action === 'login') {
        try {
          await host.account.login({email: payload.email, password: payload.password});
        } catch (error) {
          // The form comes back with the account service's answer; what was typed stays.
          return signIn(error.message);
        }
        await read();
        return {kind: 'close-panel'};
      }
      if (action === 'sign-up') return signUp('Crea tu cuenta de Nelkano.');
      if (action === 'register') {
        const {name, email, password, password_confirm, birth_date, terms} = payload;
        try {
          await host.account.register({name, email, password, password_confirm, birth_date, terms: terms === true});
          await host.account.login({email, password});
        } catch (error) {
          // As with signing in: the refusal shows on the form and what was typed stays.
          return signUp(error.message);
        }
        await read();
        return {kind: 'close-panel'};
      }
      if (action === 'logout') {
        await host.account.logout();
        await read();
        return {kind: 'close-panel'};
      }
      return null;
    },
  };
}
