// Stand-in for the union pay plugin's pay request (billing outside code that can't be had here):
// the channel ("04" = Alipay mini program) and the order's pay data.
package paysdk.unionpay.plugin.core;

public class AppPayRequest {
    public String channelCode;
    public String payInfo;
}
