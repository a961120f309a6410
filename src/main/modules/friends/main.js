// nelkano.friends: one of the app's bundled modules.

export function createModule(host) {
  return {
    async activate() { return null; },
  };
}
