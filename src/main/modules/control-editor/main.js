// nelkano.control-editor: one of the app's bundled modules. The editor of the player's on-screen controls (Ajustes >
// Controles, and the player's settings): each profile's layout in portrait and landscape and the RPG Maker buttons'
// inputs, kept in the module's storage and applied to the player. It owns the gamepad's bindings, so a connected pad
// reaches the game with each system's own button layout, or with the pad buttons given to a profile's buttons.
import { PROFILES } from "controls.js";

const ID = "nelkano.control-editor";
const SCALES = [0.5, 0.75, 1, 1.25, 1.5, 1.75, 2];
const RPG_BUTTONS = ["l", "l2", "r", "r2", "x", "y", "a", "b", "select", "start"];
// The player's profile for a game's system, as the player picks it.
const SYSTEM_PROFILES = {
  ps1: "PS1", psp: "PSP", "3ds": "N3DS", nds: "NDS", switch: "SWITCH", gamecube: "GAMECUBE", gb: "GAME_BOY",
  gbc: "GAME_BOY", gba: "GBA", gg: "GAME_GEAR", sms: "MASTER_SYSTEM", md: "MEGADRIVE", ngp: "NEO_GEO_POCKET",
  chip8: "CHIP8", rpgmaker: "RPG_MAKER", snes: "NDS",
};

// The pad's button bit of each of the player's buttons (the game key the host gives the bit): PS1 and PSP swap the first
// two, CHIP-8's keypad is bits 16 to 31 and GameCube's Z is R2; C has none.
const PAD_BITS = {
  a: 0, circle: 0, two: 0, b: 1, cross: 1, one: 1, select: 2, minus: 2, start: 3, plus: 3, pause: 3, option: 3,
  r: 8, r1: 8, l: 9, l1: 9, x: 11, square: 11, y: 12, triangle: 12, l2: 13, zl: 13, r2: 14, zr: 14,
};
const PAD_NAMES = { 96: "A", 97: "B", 99: "X", 100: "Y", 102: "L1", 103: "R1", 104: "L2", 105: "R2", 108: "START", 109: "SELECT" };
const PAD_TOKEN = /^(KEY:[0-9]{1,10}|AXIS:[0-9]{1,3}:(POS|NEG))$/;

const clamp = (value, low, high) => Math.min(high, Math.max(low, value));

export function createModule(host) {
  let stored = 0;
  let saved = { revision: 0, layouts: {}, bindings: {}, pad: {} };
  let edit = null;

  const apply = () => host.presentation.applyControlLayouts({
    moduleId: ID, revision: saved.revision, profiles: PROFILES.map((p) => p.key), layouts: saved.layouts, bindings: saved.bindings,
  });

  const padBit = (id) => {
    if (id.startsWith("key-")) return 16 + parseInt(id.slice(4), 16);
    if (edit.profile === "GAMECUBE" && id === "select") return 14;
    return ["PS1", "PSP"].includes(edit.profile) && PAD_BITS[id] < 2 ? 1 - PAD_BITS[id] : PAD_BITS[id];
  };
  const padName = (token) => !token ? "predeterminado"
    : token.startsWith("KEY:") ? PAD_NAMES[token.slice(4)] ?? `botón ${token.slice(4)}` : `eje ${token.split(":")[1]}${token.endsWith("POS") ? "+" : "-"}`;
  const layoutKey = () => `${edit.profile}|${edit.orientation}`;
  const profile = () => PROFILES.find((p) => p.key === edit.profile);

  function value(control) {
    const [id, , , , , , portrait, landscape] = control;
    const base = edit.orientation === "PORTRAIT" ? portrait : landscape;
    return { x: base[0], y: base[1], scale: base[2], visible: base[3] === 1, ...edit.layouts[layoutKey()]?.[id] };
  }

  function change(id, fields) {
    const control = profile().controls.find((c) => c[0] === id);
    if (!control) return;
    edit.layouts[layoutKey()] = { ...edit.layouts[layoutKey()], [id]: { ...value(control), ...fields } };
  }

  // The player's canvas in the chosen orientation, fitted into the editor's canvas.
  function viewport() {
    const [width, height] = [edit.width, edit.height];
    const portrait = edit.orientation === "PORTRAIT";
    const [virtualWidth, virtualHeight] = portrait === (width <= height) ? [width, height] : [height, width];
    const scale = Math.min(width / virtualWidth, height / virtualHeight);
    return { scale, virtualWidth, virtualHeight, left: (width - virtualWidth * scale) / 2, top: (height - virtualHeight * scale) / 2 };
  }

  function model() {
    const current = profile();
    const view = viewport();
    const nodes = current.controls.map((control) => {
      const [id, label, kind, action, width, height] = control;
      const position = value(control);
      const node = {
        id, label, kind, action, widthDp: width, heightDp: height, value: position,
        selected: edit.selected.includes(id), shown: true, opacity: position.visible ? 1 : 0.4,
      };
      if (edit.profile === "RPG_MAKER" && kind === "INPUT" && RPG_BUTTONS.includes(id)) node.binding = edit.bindings.RPG_MAKER?.[id] ?? null;
      return node;
    });
    const first = nodes.find((node) => node.selected)?.value.scale ?? 1;
    const level = SCALES.reduce((best, scale, index) => (Math.abs(scale - first) < Math.abs(SCALES[best] - first) ? index : best), 0);
    const system = nodes.filter((node) => node.kind === "SYSTEM_ACTION");
    const cell = view.virtualWidth / 24;
    return {
      kind: "panel", id: "control-editor", title: "Editor de controles", profile: edit.profile, orientation: edit.orientation,
      preview: edit.preview, topExpanded: edit.topExpanded, screenRatio: current.ratio, scaleLevels: SCALES, scaleLevel: level,
      viewport: view, profiles: PROFILES.map((p) => ({ key: p.key, label: p.label })), nodes, selected: edit.selected,
      systemButtons: { visible: system.filter((node) => node.value.visible).length, total: system.length },
      bindingsEditable: edit.profile === "RPG_MAKER", padEditable: true,
      ...(edit.grid ? { grid: { columns: 24, rows: Math.ceil(view.virtualHeight / cell), cellSize: cell, left: 0, top: 0 } } : {}),
    };
  }

  // The chosen profile's buttons with a pad bit, each given a pad button by pressing it; the pad's pairing and profiles.
  function padPanel() {
    const buttons = profile().controls.filter((c) => c[2] === "INPUT" && padBit(c[0]) !== undefined);
    return {
      kind: "panel", id: "control-editor-pad", title: "Botones del mando",
      text: edit.message ?? `${profile().label}: pulsa un botón y después, antes de 30 s, el del mando que hará lo mismo.`,
      actions: [
        ...buttons.map(([id, label]) => ({ label: `${label}: ${padName(edit.pad[padBit(id)])}`, actionId: `pad:${id}`, submitFields: false })),
        { label: "Emparejar mando", actionId: "pad-pair", submitFields: false },
        { label: "Exportar perfil del mando", actionId: "pad-export", submitFields: false },
        { label: "Importar perfil del mando", actionId: "pad-import", submitFields: false },
        { label: "Restablecer", actionId: "pad-reset", submitFields: false },
        { label: "Volver al editor", actionId: "pad-back", submitFields: false },
      ],
    };
  }

  async function pad(action) {
    edit.message = null;
    if (action === "pad-back") return model();
    if (action.startsWith("pad:")) {
      const answer = await host.input.capture();
      if (answer.cancelled) edit.message = "No se pulsó ningún botón del mando a tiempo; nada ha cambiado.";
      // A pad button does one thing: it leaves the button it was given before.
      else edit.pad = { ...Object.fromEntries(Object.entries(edit.pad).filter(([, token]) => token !== answer.token)), [padBit(action.slice(4))]: answer.token };
    }
    if (action === "pad-pair") await host.input.settings();
    if (action === "pad-export") await host.input.exportProfile({ name: "Nelkano", bindings: edit.pad });
    if (action === "pad-import") {
      const answer = await host.input.importProfile();
      if (!answer.cancelled) {
        edit.pad = Object.fromEntries(Object.entries(answer.state.bindings ?? {}).filter(([bit, token]) => /^([0-9]|[12][0-9]|3[01])$/.test(bit) && PAD_TOKEN.test(token)));
      }
    }
    if (action === "pad-reset") edit.pad = {};
    return padPanel();
  }

  async function save() {
    const next = { revision: saved.revision + 1, layouts: edit.layouts, bindings: edit.bindings, pad: edit.pad };
    if (!(await host.storage.compareAndSwap("layouts", stored, next))) throw new Error("control-layouts-changed");
    stored += 1;
    saved = next;
    await apply();
    await host.input.configure(saved.pad);
  }

  function drag(payload) {
    if (payload.phase === "start") {
      edit.drag = payload;
      return;
    }
    const start = edit.drag;
    edit.drag = null;
    if (!start || payload.phase !== "end") return;
    const view = viewport();
    const dx = (payload.x - start.x) / (view.virtualWidth * view.scale);
    const dy = (payload.y - start.y) / (view.virtualHeight * view.scale);
    // A drag that ends where it started selects its control, or leaves it.
    if (dx === 0 && dy === 0) {
      edit.selected = edit.selected.includes(start.id) ? edit.selected.filter((id) => id !== start.id) : [...edit.selected, start.id];
      return;
    }
    Object.entries(start.origins ?? {}).forEach(([id, origin]) => change(id, { x: clamp(origin.x + dx, 0, 1), y: clamp(origin.y + dy, 0, 1) }));
  }

  return {
    async activate() {
      const document = await host.storage.read("layouts");
      stored = document.revision;
      if (document.value) saved = document.value;
      await apply();
      await host.input.configure(saved.pad ?? {});
      return null;
    },

    contributions(context) {
      const entry = { id: "editor", label: "Editor de controles", description: "Mueve, escala y oculta los controles en pantalla" };
      if (context.surface === "settings") return [{ ...entry, slot: "settings-section", section: "Controles" }];
      if (context.surface === "emulation") return [{ ...entry, slot: "emulation-settings-section", visibility: { requiresSession: true } }];
      return [];
    },

    async dispatch(action, payload, context) {
      if (action === "editor") {
        edit = {
          profile: SYSTEM_PROFILES[context.systemId] ?? (context.systemId ? "NES" : PROFILES[0].key), orientation: "PORTRAIT",
          preview: false, topExpanded: true, grid: false, selected: [], drag: null, width: 1, height: 1,
          layouts: JSON.parse(JSON.stringify(saved.layouts)), bindings: JSON.parse(JSON.stringify(saved.bindings)),
          pad: { ...saved.pad }, message: null,
        };
        return model();
      }
      if (!edit) return { kind: "close-panel" };
      if (action.startsWith("pad")) return pad(action);
      const selected = edit.selected;
      switch (action) {
        case "resize": edit.width = payload.width; edit.height = payload.height; break;
        case "drag": drag(payload); break;
        case "switch":
          if (payload.profile) edit.profile = payload.profile;
          if (payload.orientation) edit.orientation = payload.orientation;
          edit.selected = [];
          break;
        case "chrome": edit.topExpanded = !edit.topExpanded; break;
        case "preview": edit.preview = payload.enabled === true; break;
        case "grid": edit.grid = !edit.grid; break;
        case "scale": selected.forEach((id) => change(id, { scale: SCALES[clamp(payload.level, 0, SCALES.length - 1)] })); break;
        case "zoom":
          selected.forEach((id) => change(id, { scale: clamp(value(profile().controls.find((c) => c[0] === id)).scale * payload.factor, 0.5, 2) }));
          break;
        case "visibility": change(payload.id, { visible: payload.visible === true }); break;
        case "binding":
          edit.bindings.RPG_MAKER = { ...edit.bindings.RPG_MAKER, [payload.id]: payload.binding };
          if (payload.binding === null) delete edit.bindings.RPG_MAKER[payload.id];
          break;
        case "reset":
          delete edit.layouts[layoutKey()];
          if (edit.profile === "RPG_MAKER") delete edit.bindings.RPG_MAKER;
          edit.selected = [];
          break;
        case "save": await save(); edit = null; return { kind: "close-panel" };
        case "cancel": edit = null; return { kind: "close-panel" };
      }
      return model();
    },

    onEvent(event) {
      if (event.type === "panel-closed") edit = null;
      return null;
    },
  };
}
