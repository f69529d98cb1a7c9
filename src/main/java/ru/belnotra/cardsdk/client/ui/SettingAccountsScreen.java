package ru.belnotra.cardsdk.client.ui;

import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;

/**
 * The two callbacks report an added or a removed profile.
 */
public interface SettingAccountsScreen
{
    /**
     * Вызывается при добавлении аккаунта.
     */
    public void onAdd(ProfileManager.Profile profile);

    /**
     * Вызывается при удалении аккаунта.
     */
    public void onRemove(ProfileManager.Profile profile);
}
