// Stand-in for the host platform (kd.bos): app service.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
}
