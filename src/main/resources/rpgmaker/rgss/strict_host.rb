# Ruby side of the RGSS host: project sections, read overlays, resource mounts, audio lookup,
# the script cache bookkeeping and save-state checkpoints through the project's own save scenes.
module NelkanoRgssHost
  @sections = []
  @read_overlays = []
  @resource_mounts = {}
  @rtp_roots = []
  @session_extension = nil
  @eval_rewriter = false
  @main_started = false
  @last_time_delta = 1.0 / 40
  @frame_fiber = nil

  class << self
    attr_reader :read_overlays, :resource_mounts, :last_time_delta
    attr_writer :last_time_delta

    def configure_project_eval_rewriter(enabled)
      @eval_rewriter = enabled ? true : false
    end

    def configure_project_read_overlays(paths)
      @read_overlays = paths.map { |path| path.to_s.dup.force_encoding(Encoding::UTF_8) }
    end

    def configure_resource_mounts(mounts)
      @resource_mounts = mounts.to_h
    end

    def configure_session_extension(script)
      @session_extension = script.to_s
    end

    def rtp_roots
      @rtp_roots
    end

    def rtp_roots=(paths)
      @rtp_roots = paths.map(&:to_s)
    end

    # Nothing to preload: the legacy constants come from the project's own scripts.
    def preload_legacy_constant_table
      nil
    end

    def prepare_project_frame_sections
      @sections = []
      @main_started = false
    end

    def add_project_frame_section(source, label)
      @sections << [source.to_s, label.to_s]
    end

    def project_main_started?
      @main_started
    end

    # Runs the sections in order; the session extension runs just before the boot section, which
    # holds the main loop. A one-section project runs only that section.
    def run_project_frame_sections(boot_index, single_script)
      sections = single_script ? @sections.first(1) : @sections
      sections.each_with_index do |(source, label), index|
        if index == boot_index
          @main_started = true
          eval(@session_extension, TOPLEVEL_BINDING, 'Module/session.rb', 1) if @session_extension
        end
        eval(source, TOPLEVEL_BINDING, label, 1)
      end
    end

    def frame_dimensions
      defined?(Graphics) && Graphics.respond_to?(:width) ? [Graphics.width, Graphics.height] : [640, 480]
    end

    def frame_revision
      defined?(Graphics) && Graphics.respond_to?(:frame_count) ? Graphics.frame_count : 0
    end

    def render_revision
      frame_revision
    end

    # Finds an audio file by name in the read overlays, then the RTP roots, trying the formats
    # RPG Maker XP plays; returns nil when nothing matches.
    def resolve_audio_asset(name)
      relative = name.to_s.tr('\\', '/')
      return nil if relative.include?('..') || relative.start_with?('/')
      (@read_overlays + @rtp_roots).each do |root|
        ['', '.ogg', '.mp3', '.wav', '.mid', '.midi', '.wma'].each do |suffix|
          path = File.join(root, relative + suffix)
          return path if File.file?(path)
        end
      end
      nil
    end
  end
end

module NelkanoRgssScriptCache
  @bundle = nil
  @filenames = []

  class << self
    def with_archive_compilation_filenames(names)
      @filenames = names
      yield
    ensure
      @filenames = []
    end

    def begin_project_bundle(key)
      @bundle = key.to_s
    end

    def finish_project_bundle
      @bundle = nil
    end

    # Registers the archive's sections, inflated, under their compilation filenames.
    def prepare_archive_sections(scripts, names)
      NelkanoRgssHost.prepare_project_frame_sections
      scripts.each_with_index do |(_, _, data), index|
        NelkanoRgssHost.add_project_frame_section(Zlib::Inflate.inflate(data), names[index])
      end
    end
  end
end

module NelkanoRgssCheckpoint
  # Byte sink and source that Marshal can write to and read from.
  class Buffer
    attr_reader :data

    def initialize(data = ''.b)
      @data = data.b
      @at = 0
    end

    def write(bytes)
      @data << bytes.to_s.b
      bytes.to_s.bytesize
    end

    def read(count = nil)
      part = count ? @data.byteslice(@at, count) : @data.byteslice(@at..-1)
      @at += part.to_s.bytesize
      part
    end

    def getc
      read(1)
    end

    def getbyte
      part = read(1)
      part && !part.empty? ? part.ord : nil
    end
  end

  @seed = 0
  @pending = nil

  class << self
    def reset(seed)
      @seed = seed
      @pending = nil
      srand(seed)
    end

    # The project's Scene_Save#write_save_data and Scene_Load#read_save_data are the provider.
    def provider_reason
      return 'Scene_Save#write_save_data is missing' unless defined?(Scene_Save) && Scene_Save.method_defined?(:write_save_data)
      return 'Scene_Load#read_save_data is missing' unless defined?(Scene_Load) && Scene_Load.method_defined?(:read_save_data)
      ''
    end

    def safe_scene_reason
      return 'no scene is running' unless defined?($scene) && $scene
      return 'the map is running an event' if defined?($game_system) && $game_system && $game_system.map_interpreter.running?
      ''
    end

    def scene_signature
      defined?($scene) && $scene ? $scene.class.name.to_s : 'nil'
    end

    def capture
      buffer = Buffer.new
      Scene_Save.allocate.write_save_data(buffer)
      buffer.data
    end

    def prepare_restore(bytes)
      @pending = bytes.to_s.b
    end

    def restore_pending
      return unless @pending
      Scene_Load.allocate.read_save_data(Buffer.new(@pending))
      @pending = nil
      $scene = Scene_Map.new if defined?(Scene_Map)
    end
  end
end
