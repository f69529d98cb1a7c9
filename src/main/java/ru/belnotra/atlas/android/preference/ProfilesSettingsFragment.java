/*
 * Edits one player profile, identified by the smartId argument, through a name field, an avatar
 * gallery whose unbought items are locked behind the shop, and an avatar on/off box. onCreate
 * loads the profile from the game screen controller, creating and registering it if absent, and
 * sets up the three preferences. Name edits are written into mProfile as they happen. The picture
 * choice is only committed in onPause, which stores the profile back and notifies the controller.
 */
package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;

public class ProfilesSettingsFragment extends PreferenceBaseFragment {

    private static final String TAG = "ProfilesSettingsFragment";

    private CheckBoxPreference mAvatarEnabledPreference;
    private GalleryPreference mGalleryPreference;
    /**
     * Gallery position at creation. onPause restores it when a locked or missing item is left
     * selected.
     */
    private int mInAvatarValue;
    private List<ListMenuItem> mPhotoItems;
    private Shop mShop;
    private ProfileManager.Profile mProfile;
    /**
     * Zero means no profile was given, and the host activity is closed.
     */
    private int mSmartId;
    /**
     * Whether the controller allows editing this profile. It disables the name and gallery, and
     * gates the write-back in onPause.
     */
    private boolean mEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (gameScreenController == null)
            return;

        PreferenceManager manager = getPreferenceManager();
        addPreferencesFromResource(R.xml.profiles_settings);

        Resources res = getResources();

        Bundle args = getArguments();
        mSmartId = (args != null) ? args.getInt("smartId") : 0;

        // A missing argument bundle or key yields 0, which closes the host activity.
        if (mSmartId == 0) {
            getActivity().finish();
            return;
        }

        mEnabled = gameScreenController.allowedEditProfile(mSmartId);

        {
            String key = res.getString(R.string.config_key_profile_name);
            final EditTextPreference name = (EditTextPreference) manager.findPreference(key);
            name.setEnabled(mEnabled);

            ProfileManager.Profile profile = gameScreenController.getProfile(mSmartId);

            // A profile unknown to the controller is created with only its id and registered at
            // once, so later lookups find it.
            if (profile == null) {
                mProfile = new ProfileManager.Profile();
                mProfile.fields.put("id", mSmartId);
                gameScreenController.setProfile(mSmartId, mProfile);
            } else {
                mProfile = profile;
            }

            name.setText((String) mProfile.fields.get("first_name"));
            name.getEditText().setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(res.getInteger(R.integer.name_smart_edit_length))
            });
            // The summary shows the current name, and the change listener keeps it in step.
            name.setSummary(name.getText());

            name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Summary and profile take newValue because the stored text has not changed
                    // yet when the listener runs.
                    name.setSummary((CharSequence) newValue);
                    mProfile.fields.put("first_name", newValue);
                    return true;
                }
            });
        }
        {
            String key = res.getString(R.string.config_key_profile_photo);
            int localSmartId = mSmartId;
            // For a multiplayer client, the player under manual control uses id 1 in the gallery
            // key. For example, smartId 3 under manual control gives the photo key followed by 1;
            // otherwise it is followed by 3.
            if (gameScreenController.isMPClient() && gameScreenController.getGameManager().getManualControlSmartId() == mSmartId)
                localSmartId = 1;
            mPhotoItems = getPhotoItems(getActivity());

            mShop = new Shop(this, gameScreenController);
            for (ListMenuItem item : mPhotoItems) {
                Shop.Content content = (Shop.Content) item.getTag();
                // An avatar is locked unless the shop reports its content id as acquired. The
                // content tag is set in getPhotoItems.
                item.lock = !mShop.acquired(content.contentId);
            }

            mGalleryPreference = (GalleryPreference) manager.findPreference(key);
            mGalleryPreference.setEnabled(mEnabled);
            // Appending the player id gives different players different gallery keys.
            mGalleryPreference.setKey(key + localSmartId);
            mGalleryPreference.setItems(mPhotoItems);
            mGalleryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "onPreferenceClick");
                    // Clicking a locked item opens the paid dialog. The selection is not reverted
                    // here; onPause handles that.
                    int position = mGalleryPreference.getValue();
                    ListMenuItem item = mPhotoItems.get(position);
                    if (item.lock) {
                        mShop.showPaidDialog(getActivity(), item);
                    }
                    return true;
                }
            });
            mInAvatarValue = mGalleryPreference.getValue();
        }

        {
            String key = res.getString(R.string.config_key_profile_avatar_enabled);
            mAvatarEnabledPreference = (CheckBoxPreference) manager.findPreference(key);
            String pictureNormalId = (String) mProfile.fields.get("picture_normal_id");
            // Checked only when the profile already has a non-empty picture id.
            mAvatarEnabledPreference.setChecked(pictureNormalId != null && pictureNormalId.length() > 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mEnabled && gameScreenController != null) {
            // Also covers an onCreate that returned before the profile was loaded.
            if (mProfile == null)
                return;
            if (mAvatarEnabledPreference.isChecked()) {
                ListMenuItem item = mPhotoItems.get(mGalleryPreference.getValue());
                if (item == null || item.lock) {
                    // A locked choice is never saved. The gallery falls back to the position it
                    // had when the screen opened.
                    mGalleryPreference.setValue(mInAvatarValue);
                } else {
                    int mAvatarResId = item.getIcon();
                    Shop.Content content = (Shop.Content) item.getTag();
                    // An item with icon id 0 stores an empty picture id, the same value as a
                    // disabled avatar.
                    String pictureId = (mAvatarResId == 0) ? "" : content.contentId;
                    mProfile.fields.put("picture_normal_id", pictureId);
                }
            } else {
                mProfile.fields.put("picture_normal_id", "");
            }

            gameScreenController.setProfile(mSmartId, mProfile);
            // The profile is set again before the change notice, so the controller holds the final
            // name and picture.
            gameScreenController.onProfileChanged();
        }
    }

    @Override
    public void invalidate() {
        mGalleryPreference.invalidate();
    }

    /**
     * Builds the avatar items in the order of the content_avatars_order array. Each name is looked
     * up as an R.drawable field by reflection. Each item gets its position and drawable id, plus a
     * Shop.Content tag whose content id is that name.
     */
    public static List<ListMenuItem> getPhotoItems(Context context) {
        List<ListMenuItem> items = new ArrayList<ListMenuItem>();
        try {
            Class<R.drawable> res_id = R.drawable.class;
            String[] content = context.getResources().getStringArray(R.array.content_avatars_order);

            int i = 0;
            if (res_id != null) {
                for (String fieldName : content) {
                    Field field = null;
                    try {
                        field = res_id.getField(fieldName);
                    } catch (Exception e) {
                        // A name with no drawable ends the scan and returns the items built so
                        // far. Names after it are skipped.
                        Log.i(TAG, "Cannot load drawable named: " + fieldName);
                        return items;
                    }
                    if (field != null) {
                        Integer id = (Integer) field.get(null);
                        ListMenuItem ip = new ListMenuItem(i, null, id);
                        items.add(ip);

                        Shop.Content c = new Shop.Content(fieldName);
                        ip.setTag(c);
                    }
                    // Because a missing name returns early, i always equals the item's index in
                    // the list. The gallery position and list index therefore agree.
                    i++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot load drawable bg_game_tile", e);
        }
        return items;
    }

}
