package steam.model

/** What the Steam sign-in prompt is currently showing. */
enum class SteamClientPrompt {
    /** The prompt is closed. */
    CLOSED,

    /** Waiting for the user to enter Steam credentials. */
    CREDENTIALS,

    /** A sign-in attempt is in flight at Steam. */
    CONNECTING,

    /** Waiting for the login to be confirmed on another device. */
    DEVICE_CONFIRMATION,

    /** Steam emailed a sign-in code to the account's address. */
    EMAIL_CODE,

    /** The code from the Steam mobile authenticator is needed. */
    APP_CODE,

    /** The connection to Steam could not be established. */
    CONNECTION_FAILED,

    /** Signed in, but the library could not be loaded. */
    CATALOGUE_FAILED,

    /** Sign-in failed for any other reason. */
    FAILED,
}
