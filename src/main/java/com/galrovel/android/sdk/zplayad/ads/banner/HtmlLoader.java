/*
 * Loads the controller's fetched html into the WebView and keeps a copy in the view tag, which
 * HtmlReloader reads after a resize.
 */
package com.galrovel.android.sdk.zplayad.ads.banner;

final class HtmlLoader
  implements Runnable
{
  private BannerController banner;
  
  HtmlLoader(BannerController controller)
  {
    this.banner = controller;
  }
  
  @Override
  public final void run()
  {
    if (this.banner.webView != null)
    {
      this.banner.webView.setTag(this.banner.html);
      this.banner.webView.loadDataWithBaseURL(null, this.banner.html, "text/html", "UTF-8", null);
    }
  }
}
