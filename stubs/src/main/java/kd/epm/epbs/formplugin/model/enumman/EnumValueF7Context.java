// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin).
package kd.epm.epbs.formplugin.model.enumman;

import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

public class EnumValueF7Context extends TreeListF7Context {
}
