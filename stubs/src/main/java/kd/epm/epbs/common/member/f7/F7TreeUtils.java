// Stand-in for the maker's base-service module (kd.epm.epbs.common): keeps a tree's root in the page cache.
package kd.epm.epbs.common.member.f7;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class F7TreeUtils {

    /** Keeps the root under the key; null forgets it. */
    public static void cacheTreeNodeData(IPageCache cache, String key, TreeNode root) {
        if (root == null) {
            cache.remove(key);
        } else {
            cache.put(key, ObjectSerialUtil.toByteSerialized(root));
        }
    }

    public static <T> T getCacheTreeNodeData(IPageCache cache, String key) {
        return ObjectSerialUtil.deSerializedBytes(cache.get(key));
    }
}
