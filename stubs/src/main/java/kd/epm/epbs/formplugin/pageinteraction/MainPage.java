// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): marks the main page of a set of interacting pages.
package kd.epm.epbs.formplugin.pageinteraction;

public interface MainPage {
}
