/*
 * Turns module capability identifiers into Spanish text that a user can read, for screens that
 * show what a module is allowed to do. A single private, read-only map from dotted identifier
 * strings to ModuleCapabilityInfo pairs holds every known capability. The map is built once and no
 * code here changes it afterwards. Two public lookups read from it. moduleCapabilityLabel always
 * yields displayable text by falling back to the raw identifier. moduleCapabilityInfo gives
 * callers the full label and description, or null so they can handle an unknown identifier
 * themselves. Neither lookup depends on call order or any other state.
 */
package com.pelririo.nelkano.ui.components

private val moduleCapabilityDescriptions = mapOf(
    "account.session" to ModuleCapabilityInfo(
        "Gestionar la sesión de Nelkano",
        "Consultar tu identidad e iniciar, registrar o cerrar una sesión de Nelkano.",
    ),
    "appearance.locale" to ModuleCapabilityInfo(
        "Cambiar idioma y tema",
        "Seleccionar el idioma y el tema, y aportar traducciones a la interfaz.",
    ),
    "application.commands" to ModuleCapabilityInfo(
        "Controlar Nelkano",
        "Consultar acciones de la aplicación y abrir sus flujos de ajustes, biblioteca y módulos; mantiene sus permisos y confirmaciones.",
    ),
    "application.replace" to ModuleCapabilityInfo(
        "Cambiar el funcionamiento de Nelkano",
        "Puede sustituir o ampliar funciones de la biblioteca, las partidas y otros servicios de la aplicación. Sus cambios pueden afectar también a otros módulos. Activa únicamente módulos de autores en los que confíes.",
    ),
    "assistant.voice" to ModuleCapabilityInfo(
        "Usar servicios de voz",
        "Solicitar funciones de voz si el dispositivo y el host ofrecen un proveedor compatible.",
    ),
    "audio.dsp" to ModuleCapabilityInfo(
        "Modificar el audio del juego",
        "Aplicar volumen, ecualización y filtros al sonido que reproduce un motor compatible.",
    ),
    "audio.mix" to ModuleCapabilityInfo(
        "Mezclar sonidos con el juego",
        "Cargar y reproducir sonidos propios junto al audio de una partida compatible.",
    ),
    "emulation.handoff" to ModuleCapabilityInfo(
        "Gestionar partidas temporales y traslados",
        "Capturar, modificar y restaurar estados temporales, y gestionar proyectos o conexiones de partida compatibles.",
    ),
    "emulation.input" to ModuleCapabilityInfo(
        "Enviar controles al juego",
        "Enviar botones y otras entradas a una partida compatible.",
    ),
    "emulation.memory.read" to ModuleCapabilityInfo(
        "Leer la memoria del juego",
        "Consultar y buscar valores en la memoria que permita un motor compatible.",
    ),
    "emulation.memory.write" to ModuleCapabilityInfo(
        "Modificar la memoria del juego",
        "Cambiar valores e instalar reglas sobre la memoria permitida de un juego compatible.",
    ),
    "emulation.control" to ModuleCapabilityInfo(
        "Pausar y reiniciar la partida",
        "Pausar, reanudar o reiniciar el juego abierto.",
    ),
    "emulation.game-mod" to ModuleCapabilityInfo(
        "Configurar modificaciones del juego",
        "Declarar requisitos del módulo para los guardados y utilizar operaciones de modificación con sus permisos adicionales.",
    ),
    "emulation.read" to ModuleCapabilityInfo(
        "Consultar la partida actual",
        "Leer el juego abierto, su estado, capacidades y opciones de presentación.",
    ),
    "emulation.resources" to ModuleCapabilityInfo(
        "Consultar recursos del juego",
        "Leer recursos de la partida, como la ROM o la imagen actual, cuando el motor lo permita.",
    ),
    "emulation.timeline" to ModuleCapabilityInfo(
        "Controlar el historial de la partida",
        "Rebobinar, avanzar y gestionar repeticiones en los juegos y motores compatibles.",
    ),
    "environment.display" to ModuleCapabilityInfo(
        "Consultar la pantalla del dispositivo",
        "Leer tamaño, densidad y otros datos de presentación de la pantalla.",
    ),
    "error-reports.send" to ModuleCapabilityInfo(
        "Gestionar reportes de errores",
        "Consultar y enviar reportes y diagnósticos mediante el servicio privado autorizado de Nelkano.",
    ),
    "graphics.options" to ModuleCapabilityInfo(
        "Cambiar opciones gráficas",
        "Ajustar las opciones gráficas que ofrezca el motor, como la resolución interna.",
    ),
    "graphics.shaders" to ModuleCapabilityInfo(
        "Aplicar filtros gráficos",
        "Aplicar efectos a la imagen del juego en las plataformas compatibles.",
    ),
    "graphics.textures" to ModuleCapabilityInfo(
        "Sustituir texturas del juego",
        "Cargar imágenes propias para sustituir texturas identificadas por un motor compatible.",
    ),
    "input.gamepad" to ModuleCapabilityInfo(
        "Configurar mandos",
        "Consultar mandos y configurar o importar sus asignaciones de botones.",
    ),
    "library.cover" to ModuleCapabilityInfo(
        "Cambiar carátulas",
        "Cambiar la imagen de portada de un juego.",
    ),
    "library.delete" to ModuleCapabilityInfo(
        "Solicitar el borrado de juegos",
        "Pedir a la aplicación que confirme contigo el borrado de juegos y sus partidas.",
    ),
    "library.launch" to ModuleCapabilityInfo(
        "Abrir juegos",
        "Iniciar o continuar juegos de la biblioteca.",
    ),
    "library.read" to ModuleCapabilityInfo(
        "Consultar la biblioteca",
        "Leer la lista de juegos y sus datos básicos.",
    ),
    "library.transfer" to ModuleCapabilityInfo(
        "Transferir juegos",
        "Exportar juegos e importar paquetes verificados a la biblioteca.",
    ),
    "media.capture" to ModuleCapabilityInfo(
        "Capturar imágenes del juego",
        "Obtener y exportar capturas de la imagen de una partida.",
    ),
    "media.camera" to ModuleCapabilityInfo(
        "Usar la cámara",
        "Capturar imágenes de la cámara con autorización del sistema; la captura se detiene al pasar a segundo plano.",
    ),
    "media.microphone" to ModuleCapabilityInfo(
        "Usar el micrófono",
        "Capturar audio del micrófono con autorización del sistema; la captura se detiene al pasar a segundo plano.",
    ),
    "media.record" to ModuleCapabilityInfo(
        "Grabar la partida",
        "Grabar imagen y, cuando esté disponible, sonido del juego; permite exportar los clips.",
    ),
    "media.second-screen" to ModuleCapabilityInfo(
        "Conectar una segunda pantalla",
        "Descubrir y conectar dispositivos de la red local para compartir o recibir una pantalla.",
    ),
    "media.streaming" to ModuleCapabilityInfo(
        "Transmitir la partida",
        "Emitir imagen y sonido del juego después de la confirmación de la aplicación.",
    ),
    "modules.events" to ModuleCapabilityInfo(
        "Intercambiar eventos entre módulos",
        "Publicar y recibir avisos de otros módulos mediante los temas declarados.",
    ),
    "modules.hooks" to ModuleCapabilityInfo(
        "Conectar funciones entre módulos",
        "Añadir funciones e intercambiar acciones con otros módulos compatibles, por ejemplo con el Editor de controles.",
    ),
    "modules.services" to ModuleCapabilityInfo(
        "Usar y ofrecer servicios entre módulos",
        "Ofrecer funciones, llamar a servicios compatibles e intervenir en las operaciones autorizadas de esos servicios.",
    ),
    "native.components" to ModuleCapabilityInfo(
        "Ejecutar código del módulo con acceso completo",
        "El código compilado se ejecuta con los permisos de Nelkano en Android y de tu usuario en escritorio. Puede acceder a datos y funciones del dispositivo. Instala únicamente módulos de autores en los que confíes.",
    ),
    "native.execute" to ModuleCapabilityInfo(
        "Ejecutar motores nativos",
        "Instalar y ejecutar código nativo del módulo y los motores descargables que declara.",
    ),
    "native.gpu" to ModuleCapabilityInfo(
        "Usar gráficos acelerados del motor",
        "Permitir que el motor nativo presente gráficos mediante la integración de la aplicación.",
    ),
    "network.account" to ModuleCapabilityInfo(
        "Usar servicios de tu cuenta",
        "Comunicarse con los servicios de cuenta autorizados de Nelkano.",
    ),
    "network.external" to ModuleCapabilityInfo(
        "Conectarse a servidores externos",
        "Enviar y recibir datos de servidores autorizados. Los nuevos destinos necesitan tu permiso.",
    ),
    "network.multiplayer" to ModuleCapabilityInfo(
        "Conectar partidas multijugador",
        "Conectar sesiones de juego y enviar datos de partida a otros jugadores mediante el transporte autorizado.",
    ),
    "presentation.appearance" to ModuleCapabilityInfo(
        "Cambiar la apariencia de la app",
        "Aportar temas, colores, fuentes, iconos y opciones de presentación declaradas por el módulo.",
    ),
    "presentation.control-layouts" to ModuleCapabilityInfo(
        "Cambiar los controles en pantalla",
        "Aplicar posiciones, tamaños, visibilidad e iconos de los controles por perfil.",
    ),
    "presentation.extend" to ModuleCapabilityInfo(
        "Ampliar pantallas de la app",
        "Añadir páginas, formularios y acciones, y modificar componentes publicados por la aplicación.",
    ),
    "presentation.overlay" to ModuleCapabilityInfo(
        "Mostrar información sobre la partida",
        "Dibujar textos e imágenes encima de la pantalla del juego.",
    ),
    "presentation.player" to ModuleCapabilityInfo(
        "Cambiar la presentación de la partida",
        "Cambiar pantalla completa, proporciones, pantalla mostrada o ranura seleccionada.",
    ),
    "profile.backup" to ModuleCapabilityInfo(
        "Guardar y restaurar perfiles",
        "Exportar y restaurar ajustes de módulos compatibles, con revisión del destino antes de reemplazarlos.",
    ),
    "profile.provide" to ModuleCapabilityInfo(
        "Incluir ajustes en copias del perfil",
        "Registrar los datos del módulo que se pueden validar y restaurar con una copia del perfil.",
    ),
    "resources.documents" to ModuleCapabilityInfo(
        "Importar y exportar archivos elegidos",
        "Usar el selector del sistema para importar o exportar los archivos que elijas.",
    ),
    "resources.image" to ModuleCapabilityInfo(
        "Elegir imágenes",
        "Abrir el selector de imágenes del sistema y utilizar la imagen que elijas.",
    ),
    "resources.packs" to ModuleCapabilityInfo(
        "Cambiar recursos del juego",
        "Preparar y activar sustituciones de archivos para un juego compatible.",
    ),
    "resources.patch" to ModuleCapabilityInfo(
        "Aplicar parches a juegos",
        "Elegir un parche y aplicarlo a una copia compatible del juego.",
    ),
    "runtime.events" to ModuleCapabilityInfo(
        "Recibir avisos de la partida",
        "Recibir actualizaciones del juego para reaccionar a los cambios de la sesión.",
    ),
    "runtime.tasks" to ModuleCapabilityInfo(
        "Programar tareas",
        "Programar tareas y consultar o actualizar su progreso mientras el host las ejecuta.",
    ),
    "runtime.tasks.background" to ModuleCapabilityInfo(
        "Ejecutar tareas con la app cerrada",
        "Conservar y ejecutar tareas autorizadas en segundo plano, incluso con la interfaz cerrada.",
    ),
    "saves.autosave" to ModuleCapabilityInfo(
        "Configurar autoguardados",
        "Activar o desactivar la política de guardado automático de las partidas.",
    ),
    "saves.load" to ModuleCapabilityInfo(
        "Cargar partidas guardadas",
        "Restaurar un guardado en la partida abierta.",
    ),
    "saves.read" to ModuleCapabilityInfo(
        "Consultar partidas guardadas",
        "Leer la lista de partidas guardadas y sus datos básicos.",
    ),
    "saves.transfer" to ModuleCapabilityInfo(
        "Transferir partidas guardadas",
        "Exportar e importar el progreso de los juegos; reemplazar un destino requiere revisar su versión actual.",
    ),
    "saves.write" to ModuleCapabilityInfo(
        "Guardar el progreso",
        "Crear o reemplazar un guardado en una ranura del juego abierto.",
    ),
    "storage.entities" to ModuleCapabilityInfo(
        "Guardar registros del módulo",
        "Crear, consultar y modificar registros locales privados del módulo.",
    ),
    "storage.files" to ModuleCapabilityInfo(
        "Guardar archivos del módulo",
        "Leer, escribir y eliminar archivos privados del módulo.",
    ),
    "storage.private.cas" to ModuleCapabilityInfo(
        "Guardar datos del módulo",
        "Leer y guardar datos privados del módulo en este dispositivo, como notas y ajustes.",
    ),
    "storage.secrets" to ModuleCapabilityInfo(
        "Guardar credenciales del módulo",
        "Guardar y consultar credenciales privadas del módulo con la protección que ofrezca el sistema.",
    ),
)

/**
 * Looks up the identifier and takes only the label. If there is no entry, the elvis operator
 * returns the input unchanged, so this never returns null and never throws for an unknown key. For
 * example, "library.read" yields "Consultar la biblioteca", while an unlisted "library.sync" comes
 * back as "library.sync". Callers therefore can't tell a known capability from an unknown one by
 * the result alone. For that they need moduleCapabilityInfo, whose result for the same key agrees
 * with this one: this function equals moduleCapabilityInfo(value)?.label ?: value. Because the
 * fallback is the raw identifier, any identifier missing from the map appears untranslated
 * wherever this label is shown.
 */
fun moduleCapabilityLabel(value: String): String = moduleCapabilityDescriptions[value]?.label ?: value

/**
 * Returns the whole entry for an exact identifier match, or null when the identifier is not in the
 * map. Unlike moduleCapabilityLabel, there is no fallback, so callers must decide what to show
 * when no description exists. For example, they might show only the label, or hide the
 * explanation. For instance, "saves.write" yields an info whose label is "Guardar el progreso" and
 * whose description mentions creating or replacing a save in a slot. "saves.delete" yields null,
 * because no such key exists. The returned object is the same instance held in the map, which is
 * safe to share because ModuleCapabilityInfo has only read-only properties. Its copy function
 * creates a new instance and leaves the map unchanged.
 */
fun moduleCapabilityInfo(value: String): ModuleCapabilityInfo? = moduleCapabilityDescriptions[value]

/** What a capability lets a module do: a short label and a sentence that explains it. */
data class ModuleCapabilityInfo(val label: String, val description: String)
