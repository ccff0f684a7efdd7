/*
 * Declares single-method listener interfaces, each handing one profile value (topic item lists,
 * description, career badge, school, avatar, name or phone) or a boolean success flag back to a
 * caller. Marker declares no methods.
 */
package unnamed;

import java.util.List;

import cn.fenbedex.talkmoment.home.user.UserBadge;

public interface Callbacks {

    interface Marker {
    }

    interface TagListCallback {
        void onTagList(List<TopicItem> items);
    }

    interface TasteListCallback {
        void onTasteList(List<TopicItem> items);
    }


    interface DescriptionCallback {
        void onDescription(String description);
    }

    interface CareerCallback {
        void onCareer(UserBadge badge);
    }

    interface SchoolCallback {
        void onSchool(String school);
    }

    interface AvatarCallback {
        void onAvatar(String avatar);
    }

    interface NameCallback {
        void onName(String name);
    }

    interface PhoneCallback {
        void onPhone(String phone);
    }

    interface BooleanCallback {
        void onResult(boolean success);
    }
}
