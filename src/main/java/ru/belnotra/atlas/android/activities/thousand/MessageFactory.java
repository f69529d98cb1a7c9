/*
 * Builds the game-log text for a Thousand game state. getMessage picks a helper by the form's
 * phase code, and often by its sub-phase code. Each helper assembles a string from localized
 * resources, the player named by the first key of form.values, and numbers taken from the form or
 * the ThousandStatus. The context, agreement and screen controller passed to the constructor are
 * shared by all helpers: the context supplies strings, the controller supplies player names, and
 * the agreement feeds the start-of-game list of rules that differ from their defaults. A phase
 * code that matches no case gives null.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.game.thousand.Agreement;
import ru.belnotra.atlas.android.game.thousand.ThousandStatus;
import ru.belnotra.atlas.android.preference.CheckAndNumberPreference;
import ru.belnotra.atlas.android.preference.PreferenceParser;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Form;

public class MessageFactory implements IMessageFactory {
    private final static String TAG = "MessageFactory";
    
    private Context mContext;
    private Agreement mAgreement;
    private GameScreenController mGsc;
    
    public MessageFactory(Context context, Agreement agreement, GameScreenController gsc) {
        mContext = context;
        mAgreement = agreement;
        mGsc = gsc;
    }
    
    @Override
    public String getMessage(Form form, boolean multiPlayer) {
        // The cast assumes the form's status is a ThousandStatus, even for phases whose helper
        // ignores it.
        ThousandStatus status = (ThousandStatus) form.status;
        
        String message = null;
        
        // game phase codes
        switch (form.faze) {
        case 104:
            message = getPrepareMessage(multiPlayer);
            break;
        case 105:
            message = getDealingMessage(status);
            break;
        case 2:
            message = getTenderWidow(form, status);
            break;
        case 3:
            message = getLead(form);
            break;
        case 1:
            message = getDownCards(form);
            break;
        case 11:
            message = getAllMy(form);
            break;
        // Phase 6 tries the redeal message first and falls back to the move-down-cards text only
        // when the sub-phase is not 1 to 4.
        case 6:
            message = getRedealingWidow(form);
            if (message == null)
                message = getMoveDownCards(form, status);
            break;
        case 5:
        case 9:
        case 14:
            message = getRedealingWidow(form);
            break;
        case 4:
            message = getCalc(form, status);
            break;
        }
        
        return message;
    }
    
    /**
     * The first entry of form.values is read as player id (key) and announced value, and the value
     * becomes the resource's format argument.
     */
    String getAllMy(Form form) {
        StringBuilder buffer = new StringBuilder();        
        setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
        buffer.append(mContext.getString(R.string.thousand_game_log_all_my_value,
                                         form.values.valueAt(0)));
        return buffer.toString();
    }
    
    String getLead(Form form) {
        StringBuilder buffer = new StringBuilder();
        setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
        buffer.append(mContext.getString(R.string.thousand_game_log_trump,
                                         form.values.valueAt(0)));
        return buffer.toString();
    }
    
    /**
     * Picks the text by sub-phase. Most cases name the player from the first entry, and some also
     * insert that entry's value. An unmatched sub-phase returns an empty string, not null.
     */
    String getCalc(Form form, ThousandStatus status) {
        StringBuilder buffer = new StringBuilder();
        
        switch (form.fazeBit) {
        case 5:
            setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
            buffer.append(mContext.getString(R.string.thousand_game_log_trick,
                                             form.values.valueAt(0)));
            break;
        case 6:
            setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
            buffer.append(mContext.getString(R.string.thousand_game_log_game_over));
            break;
        case 7:
            setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
            buffer.append(mContext.getString(R.string.thousand_game_log_assign));
            break;
        // The end of a round lists every entry of form.values as a name and a score, each followed
        // by a space; two players give "<end round> <A 120> <B 80> ".
        case 8:
            buffer.append(mContext.getString(R.string.thousand_game_log_end_round)).append(" ");
            for (int i=0; i<form.values.size(); i++) {
                String name = mGsc.getPlayerNameById(form.values.keyAt(i));
                int score = form.values.valueAt(i);
                buffer.append(mContext.getString(R.string.thousand_game_log_end_round_value,
                                                 name,
                                                 score));
                buffer.append(" ");
            }
            break;
        case 10:
            setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
            buffer.append(mContext.getString(R.string.thousand_game_log_fines_9,
                                             form.values.valueAt(0)));
            break;
        case 11:
            setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
            buffer.append(mContext.getString(R.string.thousand_game_log_fines_5));
            break;
        case 9:
            setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
            buffer.append(mContext.getString(R.string.thousand_game_log_fines_2,
                                             form.values.valueAt(0)));
            break;
        case 12:
            setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
            buffer.append(mContext.getString(R.string.thousand_game_log_throw_from_cask));
            break;
        case 14:
            setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
            buffer.append(mContext.getString(R.string.thousand_game_log_limits_1));
            break;
        case 13:
            setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
            buffer.append(mContext.getString(R.string.thousand_game_log_limits_2));
            break;
        }
        
        return buffer.toString();
    }
    
    /**
     * Used only as the phase-6 fallback; the finishing value comes from the status's bid, not from
     * the form.
     */
    String getMoveDownCards(Form form, ThousandStatus status) {
        StringBuilder buffer = new StringBuilder();        
        setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
        buffer.append(mContext.getString(R.string.thousand_game_log_playing)).append(" ");
        buffer.append(mContext.getString(R.string.thousand_game_log_finish_value,
                                         status.getValueTender()));
        return buffer.toString();
    }
    
    String getDownCards(Form form) {
        StringBuilder buffer = new StringBuilder();        
        setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
        buffer.append(mContext.getString(R.string.thousand_game_down_cards));
        return buffer.toString();
    }
    
    /**
     * Returns null for sub-phases other than 1 to 4 and drops the prefix already built; getMessage
     * relies on that null to choose the phase-6 fallback.
     */
    String getRedealingWidow(Form form) {
        StringBuilder buffer = new StringBuilder();        
        setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
        buffer.append(mContext.getString(R.string.thousand_game_log_retake)).append(" ");
        
        switch (form.fazeBit) {
        case 1:
            buffer.append(mContext.getString(R.string.thousand_game_retake1,
                                             String.valueOf(form.values.valueAt(0))));
            break;
        case 2:
            buffer.append(mContext.getString(R.string.thousand_game_retake2,
                                             String.valueOf(form.values.valueAt(0))));
            break;
        case 3:
            buffer.append(mContext.getString(R.string.thousand_game_retake3));
            break;
        case 4:
            buffer.append(mContext.getString(R.string.thousand_game_retake4));
            break;
        default:
            return null;
        }
        
        return buffer.toString();
    }
    
    /**
     * The tender header line is added only while no player has won the widow (id 0). After that,
     * the bid is shown when it is above zero; otherwise the player is reported as passing.
     */
    String getTenderWidow(Form form, ThousandStatus status) {
        StringBuilder buffer = new StringBuilder();
        
        if (status.getPlayerIdWinWidow() == 0)
            buffer.append(mContext.getString(R.string.thousand_game_log_tender_widow)).append("\n");
        
        setNameToBuffer(buffer, mGsc, form.values.keyAt(0));
        int val = status.getValueTender();
        if (val > 0) {
            String value = String.valueOf(status.getValueTender());
            buffer.append(mContext.getString(R.string.thousand_game_log_player_value,
                                              value));
        } else {
            buffer.append(mContext.getString(R.string.thousand_game_log_player_pass));
        }
        
        return buffer.toString();
    }
    
    /**
     * The gold-round notice is appended on its own line only when the status flags a gold round.
     */
    String getDealingMessage(ThousandStatus status) {
        StringBuilder buffer = new StringBuilder(mContext.getString(R.string.thousand_game_log_dealing));
        if (status.isGoldRound()) {
            buffer.append("\n").append(mContext.getString(R.string.thousand_game_log_gold_round));
        }
        return buffer.toString();
    }
    
    /**
     * Starts with the online or offline line plus ".\n". It then adds either the all-default note,
     * or a header ending in ":" followed by one "\nsummary (value)" line for each changed rule.
     */
    String getPrepareMessage(boolean multiPlayer) {
        StringBuilder buffer = new StringBuilder();
        
        if (multiPlayer)
            buffer.append(mContext.getString(R.string.game_log_beginning_online_game));
        else
            buffer.append(mContext.getString(R.string.game_log_beginning_offline_game));
        buffer.append(".\n");
        
        
        if (mAgreement.isAllDefault()) {
            buffer.append(mContext.getString(R.string.thousand_game_log_default));
        } else {
            buffer.append(mContext.getString(R.string.thousand_game_log_nodefault)).append(":");
            
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            
            getChangedAgreement(names, values);
            
            for (int i=0; i<names.size(); i++) {
                buffer.append("\n").append(names.get(i)).append(" (").append(values.get(i)).append(")");
            }
        }
        
        return buffer.toString();
    }
    
    /**
     * Clears both lists and fills them in step, so name.get(i) and value.get(i) always describe
     * the same preference; their order follows the items parsed from the agreement XML.
     */
    void getChangedAgreement(List<String> name, List<String> value) {
        name.clear();
        value.clear();
        
        List<PreferenceParser.Item> items = PreferenceParser.getItems(mContext, R.xml.thousand_agreement);
        for (int i=0; i<items.size(); i++) {
            PreferenceParser.Item item = items.get(i);
            if (mAgreement.isDefault(item.key) == false) {
                name.add(item.summary);
                value.add(getValue(item.key, item.name, item.entries));
            }
        }
    }
    
    /**
     * Turns a stored setting into display text by preference type. A checkbox gives the on/off
     * text. A list parses the stored string as an index into entries, so "2" with three entries
     * gives the third. A check-and-number gives on/off plus the number stored under the derived
     * number key. Any exception in the list branch, and any other tag, leaves the result null.
     */
    String getValue(String key, String name, String[] entries) {
        String value = null;
        if (PreferenceParser.CHECK_BOX_TAG.equals(name)) {            
            value = ActivityControllerTools.getOnOffString(mContext,
                                                           mAgreement.getBool(key));
        } else if (PreferenceParser.LIST_TAG.equals(name)) {
            try {
                String valueInt = mAgreement.getString(key);
                int index = Integer.parseInt(valueInt);
                value = entries[index];
            } catch (Throwable t) {} 
        } else if (PreferenceParser.CHECK_AND_NUMBER_TAG.equals(name)) {
            value = getOnOffAndIntString(mContext,
                                         mAgreement.getBool(key), 
                                         mAgreement.getInt(CheckAndNumberPreference.getKeyNumber(key)));
        }
        return value;
    }
    
    /**
     * Player id 0 adds nothing; any other id appends the player's name followed by ". ".
     */
    static void setNameToBuffer(StringBuilder buffer, GameScreenController gsc, int playerId) {
        if (playerId != 0) {
            String name = gsc.getPlayerNameById(playerId);
            buffer.append(name).append(". ");
        }
    }
    
    /**
     * The number is appended only when the flag is on: true with 5 gives the on text followed by "
     * 5", while false gives only the off text.
     */
    static String getOnOffAndIntString(Context context, boolean value, int numberValue) {
        StringBuilder buffer = new StringBuilder(ActivityControllerTools.getOnOffString(context, value));
        if (value)
            buffer.append(" ").append(numberValue);
        return buffer.toString();
    }
}
