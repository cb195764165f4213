// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a plug-in that may run its page cache through a PageCacheProxy.
package kd.epm.epbs.formplugin;

public interface ISupportPageCacheProxy {
    boolean isOpenPageCacheProxy();
}
