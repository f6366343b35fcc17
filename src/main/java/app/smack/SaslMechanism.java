/*
 * Contract for a SASL mechanism. It names itself, turns challenges into responses until complete,
 * wraps and unwraps data, and is released by dispose.
 */
package app.smack;

public interface SaslMechanism {
  String getMechanismName();

  boolean hasInitialResponse();

  byte[] evaluateChallenge(byte[] challenge) throws SaslException;

  boolean isComplete();

  byte[] wrap(byte[] value, int offset, int len) throws SaslException;

  byte[] unwrap(byte[] value, int offset, int len) throws SaslException;

  Object getNegotiatedProperty(String propName);

  void dispose() throws SaslException;
}
