package brinodex.security.sso.client.advanced;

/**
 * What a servlet does after {@link AuthenticatingSSOAgent#authenticate}: status
 * 1 proceeds, to the URL when one is given; status 2 redirects to the URL.
 */
public class ControlFlow {

  private int status;
  private String url;

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getURL() {
    return url;
  }

  public void setURL(String url) {
    this.url = url;
  }
}
