// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin).
package kd.epm.epbs.formplugin.bd.manage.f7;

public class BaseDataObjectF7Plugin {
}
