// Stand-in for the RecyclerView divider library's visibility callback (the support-library era
// release is not served by Maven Central): says, for one item, whether its divider is drawn.
package com.fondesa.recyclerviewdivider.manager.visibility;

public interface VisibilityManager {
    int SHOW_NONE = 0;
    int SHOW_ITEMS_ONLY = 1;
    int SHOW_GROUP_ONLY = 2;
    int SHOW_ALL = 3;

    int itemVisibility(int groupCount, int groupIndex);
}
