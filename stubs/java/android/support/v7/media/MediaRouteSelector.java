// Stand-in for android.support.v7.media.MediaRouteSelector (support library mediarouter-v7, not served by any registry).
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    final List<String> mControlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = controlCategories;
    }

    public static final class Builder {
        private final List<String> mControlCategories = new ArrayList<>();

        /**
         * A null category is stored here, unlike the library, which throws.
         */
        public Builder addControlCategory(String category) {
            if (!mControlCategories.contains(category)) {
                mControlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(mControlCategories));
        }
    }
}
