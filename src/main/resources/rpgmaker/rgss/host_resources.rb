# Records which host resource set (manifest digest) this Ruby process runs.
module NelkanoRgssHostResources
  @identity = nil

  def self.register_identity(identity)
    raise ArgumentError, 'invalid host resource identity' unless identity.to_s =~ /\A[0-9a-f]{64}\z/
    @identity = identity.to_s
  end

  def self.identity
    @identity
  end
end
