/*
 * Reloads the html that HtmlLoader kept in the WebView tag, so a resized banner renders the same
 * ad; does nothing after destroy().
 */
package com.galrovel.android.sdk.zplayad.ads.banner;

final class HtmlReloader
  implements Runnable
{
  private BannerController banner;
  
  HtmlReloader(BannerController controller)
  {
    this.banner = controller;
  }
  
  @Override
  public final void run()
  {
    if (this.banner.webView != null)
    {
      String html = (String)this.banner.webView.getTag();
      this.banner.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
  }
}
