// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package in.galtano.javasteam.protobufs.steamclient;

import java.util.List;

/** Plain Java in place of the generated Player messages (only the fields the callers use). */
public final class SteammessagesPlayerSteamclient {
    private SteammessagesPlayerSteamclient() {}

    public static final class CPlayer_GetOwnedGames_Request {
        private final long steamid;
        private final boolean includeAppinfo;
        private final boolean includePlayedFreeGames;

        private CPlayer_GetOwnedGames_Request(Builder builder) {
            steamid = builder.steamid;
            includeAppinfo = builder.includeAppinfo;
            includePlayedFreeGames = builder.includePlayedFreeGames;
        }

        public long getSteamid() { return steamid; }
        public boolean getIncludeAppinfo() { return includeAppinfo; }
        public boolean getIncludePlayedFreeGames() { return includePlayedFreeGames; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private long steamid;
            private boolean includeAppinfo;
            private boolean includePlayedFreeGames;

            public Builder setSteamid(long value) { steamid = value; return this; }
            public Builder setIncludeAppinfo(boolean value) { includeAppinfo = value; return this; }
            public Builder setIncludePlayedFreeGames(boolean value) { includePlayedFreeGames = value; return this; }
            public CPlayer_GetOwnedGames_Request build() { return new CPlayer_GetOwnedGames_Request(this); }
        }
    }

    public static final class CPlayer_GetOwnedGames_Response {
        private final List<Game> games;

        /**
         * Built through a public constructor here; a generated protobuf message has no public
         * constructor and is made through its builder.
         */
        public CPlayer_GetOwnedGames_Response(List<Game> games) { this.games = games; }

        public List<Game> getGamesList() { return games; }

        public static final class Game {
            private final int appid;
            private final String name;

            public Game(int appid, String name) { this.appid = appid; this.name = name; }

            public int getAppid() { return appid; }
            public String getName() { return name; }
        }
    }
}
