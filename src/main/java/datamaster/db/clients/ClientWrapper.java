/*
 * Carries a login or connection outcome: an error code with the inactive flag, or a success code
 * with the session guid. The named factories wrap error() with fixed codes.
 */
package datamaster.db.clients;

public class ClientWrapper {

  public int errCode;
  public boolean active = false;
  public String guid;

  public static ClientWrapper notRecognize() {
    return error(1);
  }

  public static ClientWrapper connectError() {
    return error(3);
  }

  public static ClientWrapper lockedError() {
    return error(2);
  }

  public static ClientWrapper noGroupError() {
    return error(12);
  }

  public static ClientWrapper noRootError() {
    return error(13);
  }

  public static ClientWrapper error(int code) {
    ClientWrapper wrapper = new ClientWrapper();
    wrapper.errCode = code;
    wrapper.active = false;
    return wrapper;
  }

  /**
   * Only success results are marked active and carry a guid; error results leave guid null.
   */
  public static ClientWrapper success(int code, String guid) {
    ClientWrapper wrapper = new ClientWrapper();
    wrapper.errCode = code;
    wrapper.active = true;
    wrapper.guid = guid;
    return wrapper;
  }

}
