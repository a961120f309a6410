/*
 * Tags each RgssMarshalValue with one of eleven kinds.
 */
package core.rpgmaker.backends.rgss.marshal;

public enum RgssMarshalType {
    NIL,
    BOOLEAN,
    FIXNUM,
    BIGNUM,
    FLOAT,
    STRING,
    SYMBOL,
    ARRAY,
    HASH,
    OBJECT,
    USER_DEFINED
}
