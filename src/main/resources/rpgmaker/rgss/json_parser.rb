# Small JSON reader for the RGSS host (the embedded Ruby has no json library).
# HTTPLite::JSON.parse(text) returns Hash, Array, String, Integer, Float, true, false or nil.
module HTTPLite
  module JSON
    class ParserError < StandardError; end

    def self.parse(text)
      reader = Reader.new(text.to_s)
      value = reader.value
      reader.space
      raise ParserError, "trailing data at #{reader.at}" unless reader.done?
      value
    end

    class Reader
      attr_reader :at

      def initialize(text)
        @text = text
        @at = 0
      end

      def done?
        @at >= @text.length
      end

      def space
        @at += 1 while !done? && " \t\r\n".include?(@text[@at])
      end

      def value
        space
        case @text[@at]
        when '{' then object
        when '[' then array
        when '"' then string
        when 't' then word('true', true)
        when 'f' then word('false', false)
        when 'n' then word('null', nil)
        else number
        end
      end

      def object
        @at += 1
        result = {}
        space
        return (@at += 1; result) if @text[@at] == '}'
        loop do
          space
          key = string
          space
          expect(':')
          result[key] = value
          space
          break if take('}')
          expect(',')
        end
        result
      end

      def array
        @at += 1
        result = []
        space
        return (@at += 1; result) if @text[@at] == ']'
        loop do
          result << value
          space
          break if take(']')
          expect(',')
        end
        result
      end

      def string
        expect('"')
        out = ''.dup
        loop do
          raise ParserError, 'unterminated string' if done?
          char = @text[@at]
          @at += 1
          break if char == '"'
          if char != '\\'
            out << char
            next
          end
          escaped = @text[@at]
          @at += 1
          case escaped
          when 'b' then out << "\b"
          when 'f' then out << "\f"
          when 'n' then out << "\n"
          when 'r' then out << "\r"
          when 't' then out << "\t"
          when 'u'
            out << [@text[@at, 4].to_i(16)].pack('U')
            @at += 4
          else out << escaped.to_s
          end
        end
        out
      end

      def number
        match = /-?\d+(\.\d+)?([eE][-+]?\d+)?/.match(@text[@at..-1])
        raise ParserError, "unexpected input at #{@at}" unless match && match.begin(0) == 0
        @at += match[0].length
        match[1] || match[2] ? match[0].to_f : match[0].to_i
      end

      def word(text, result)
        raise ParserError, "unexpected input at #{@at}" unless @text[@at, text.length] == text
        @at += text.length
        result
      end

      def take(char)
        return false unless @text[@at] == char
        @at += 1
        true
      end

      def expect(char)
        raise ParserError, "expected #{char} at #{@at}" unless take(char)
      end
    end
  end
end
