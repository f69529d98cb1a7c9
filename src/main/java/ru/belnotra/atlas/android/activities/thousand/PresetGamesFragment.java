/*
 * Lets the user preset the card for each slot before a deal: three hidden talon slots and seven
 * slots for each of three players. Each slot is a spinner that lists every card of the pack plus a
 * blank entry at the end. onCreate builds the spinners and restores their positions from per-game
 * shared preferences. The item listener saves each pick and keeps any card from being held twice
 * in selectedCards. The play item copies the picks into the static resultCards and starts dealing
 * once 24 cards are chosen, while reset moves every spinner back to the blank entry.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.widget.MenuAdapter;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GamePreferences;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;

/**
 * Lint's sparse-array hint is turned off because both card maps are HashMaps with Integer keys.
 */
@SuppressLint("UseSparseArrays")
public class PresetGamesFragment extends Activity
{
  private final static String TAG = "PresetGamesFragment";

  private SharedPreferences preferences;
  private SharedPreferences.Editor editor;
  private GameScreenController gameScreenController;

  /**
   * runGame fills this with the picks keyed by owner and sets it back to null when the total is
   * not 24; being static, it is not tied to one activity instance.
   */
  public static HashMap<Integer, List<Card>> resultCards;

  /**
   * Cards chosen per owner: keys 1 to 3 are players and 4 to 6 are the hidden slots. A player's
   * seven spinners share one list, while each hidden spinner has its own.
   */
  public HashMap<Integer, List<Card>> selectedCards = new HashMap<Integer, List<Card>>();
  
  private View mainView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // A window feature must be requested before content is set, so this comes before
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    
    Controller controller = App.i().getAppInitializer().getController();
    Configuration configuration = controller.getConfiguration();
    int selGameId = configuration.getSelectedGame();
    GamePreferences gamePreferences = (GamePreferences)configuration.getGameConfig(selGameId);
    
    gameScreenController = controller.getGameScreenController(selGameId);
    // Without a game screen there is no pack to list, so the activity closes before the editor is
    // created; finish checks for that null editor.
    if (gameScreenController == null)
    {
      finish();
      return;
    }
    setContentView(R.layout.thousand_preset_fragment);
    mainView = findViewById(R.id.main);
    // The preferences file is per game: the game's preferences name followed by
    // "_PresetGamesFragment".
    preferences = getSharedPreferences(gamePreferences.getPreferencesName() + "_" + TAG, gamePreferences.getPreferencesMode());
    editor = preferences.edit();
    
    Cards packOfCards = gameScreenController.getGameManager().getPackOfCards();
    Card[] cards = packOfCards.getCards();
    
    // ids of the hidden (talon) card slots start after the three players
    int id = 4;
    for (int i = 0; i < 3; i++, id++)
    {
      String viewTag = "hidden_" + i;
      selectedCards.put(id, new ArrayList<Card>());
      Spinner spinner = (Spinner)mainView.findViewWithTag(viewTag);
      // Each spinner gets its own adapter over the whole pack, so its last position, count - 1, is
      // the blank card.
      MenuAdapter spinnerAdapter = new MenuAdapter(this, getMenuItems(cards), R.layout.list_item_icon);
      spinner.setAdapter(spinnerAdapter);
      // The saved position defaults to the blank entry; a stored position that is not below the
      // current count is not applied.
      int pos = preferences.getInt(viewTag, spinner.getCount() - 1);
      Log.d(TAG, "onCreate position=" + pos);
        
      if (pos < spinner.getCount()) spinner.setSelection(pos);
      // A hidden slot's listener writes to its own key, 4 to 6.
      spinner.setOnItemSelectedListener(new ItemSelectedListener(viewTag, id));
    }
    
    for (int player = 1; player < 4; player++)
    {
      String name = gameScreenController.getPlayerNameById(player);
      String viewTag = "name_" + player;
      TextView tv = (TextView)mainView.findViewWithTag(viewTag);
      tv.setText(name);
    }

    for (int player = 1; player < 4; player++)
    {
      selectedCards.put(player, new ArrayList<Card>());
      for (int j = 0; j < 7; j++)
      {
        // Player and slot are joined with no separator, so player 2's tags run from player_20 to
        // player_26.
        String viewTag = "player_" + player + j;
        Spinner spinner = (Spinner)mainView.findViewWithTag(viewTag);
        MenuAdapter spinnerAdapter = new MenuAdapter(this, getMenuItems(cards), R.layout.list_item_icon);
        spinner.setAdapter(spinnerAdapter);
        int pos = preferences.getInt(viewTag, spinner.getCount() - 1);
        if (pos < spinner.getCount()) spinner.setSelection(pos);
        // All seven spinners of a player write into the same list, under the player's key.
        spinner.setOnItemSelectedListener(new ItemSelectedListener(viewTag, player));
      }
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    // Item id 0 plays and id 1 resets, matching the switch in onOptionsItemSelected.
    menu.add(0, 0, 0, "Играть");
    menu.add(0, 1, 0, "Сброс");
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case 0:
        runGame();
        break;
      case 1:
        reset();
        break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  private void runGame()
  {
    // The result map holds the same list objects as selectedCards, not copies.
    resultCards = new HashMap<Integer, List<Card>>();
    int count = 0;
    for (Integer key : selectedCards.keySet())
    {
      List<Card> cards = selectedCards.get(key);
      if (cards != null)
      {
        count += cards.size();
        resultCards.put(key, cards);
      }
    }
    // 24 is the number of spinners: 3 hidden slots plus 3 players times 7.
    if (count != 24)
    {
      Log.d(TAG, "runGame count=" + count);
      resultCards = null;
    }
    if (resultCards != null)
    {
      // finish runs first, so the saved positions are committed before doDealing is called.
      finish();
      gameScreenController.getGameManager().doDealing();
    }
  }
  
  /**
   * Gives every owner a new empty list and moves every spinner to the blank last entry, storing
   * that position in the editor. These puts are written by the next commit, either from the
   * listener or from finish.
   */
  private void reset()
  {
    int id = 4;
    for (int i = 0; i < 3; i++, id++)
    {
      String viewTag = "hidden_" + i;
      selectedCards.put(id, new ArrayList<Card>());
      Spinner spinner = (Spinner)mainView.findViewWithTag(viewTag);
      editor.putInt(viewTag, spinner.getCount() - 1);
      spinner.setSelection(spinner.getCount() - 1);
    }
    
    for (int player = 1; player < 4; player++)
    {
      selectedCards.put(player, new ArrayList<Card>());
      for (int j = 0; j < 7; j++)
      {
        String viewTag = "player_" + player + j;
        Spinner spinner = (Spinner)mainView.findViewWithTag(viewTag);
        editor.putInt(viewTag, spinner.getCount() - 1);
        spinner.setSelection(spinner.getCount() - 1);
      }
    }
  }
  
  @Override
  public void finish()
  {
    // editor is null when onCreate returned early because there was no game screen.
    if (editor != null) editor.commit();
    super.finish();
  }

  /**
   * Tracks one spinner. viewTag keys its saved position, id is the owner key into selectedCards,
   * and lastCard is the card this spinner last added, so a new pick first takes the old card back
   * out.
   */
  private class ItemSelectedListener implements AdapterView.OnItemSelectedListener
  {
    String viewTag;
    int id;
    Card lastCard;

    public ItemSelectedListener(String viewTag, int id)
    {
      this.viewTag = viewTag;
      this.id = id;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
      // The position is committed right away, so a pick is saved even without a later finish.
      editor.putInt(viewTag, position);
      editor.commit();
      Log.d(TAG, "onItemSelected nameViewTag" + viewTag + " position=" + position);
      Spinner spinner = (Spinner)parent;
      Cards packOfCards = gameScreenController.getGameManager().getPackOfCards();
      Card card = packOfCards.getCard(((ListMenuItem)spinner.getAdapter().getItem(position)).getItemId());
      List<Card> myCards = selectedCards.get(this.id);
      if (lastCard != null)
      {
        myCards.remove(lastCard);
        lastCard = null;
      }
      // A null card leaves this slot empty, since lastCard has already been removed.
      if (card != null)
      {
        // a card already taken by another slot owner resets this spinner to the blank card
        boolean cardContains = false;
        for (Integer key : selectedCards.keySet())
        {
          // The parameter id shadows the field, so this.id is the owner key. Example: if player 1
          // holds X and player 2 picks X, the scan finds X under key 1 and player 2's spinner
          // jumps back to blank.
          if (key == this.id) continue;
          List<Card> cards = selectedCards.get(key);
          if (cards.contains(card))
          {
            cardContains = true;
            break;
          }
        }
        if (!cardContains)
        {
          // Since lastCard was just removed, a match here comes from another spinner of the same
          // owner, so the pick is refused.
          if (!myCards.contains(card))
          {
            myCards.add(card);
            lastCard = card;
          }
          else
            spinner.setSelection(spinner.getCount() - 1);
        }
        else
        {
          spinner.setSelection(spinner.getCount() - 1);
        }
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
      Log.d(TAG, "onNothingSelected");

    }

  }

  private List<ListMenuItem> getMenuItems(Card[] cards)
  {
    ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>();
    for (int i = 0; i < cards.length; i++)
    {
      Card card = cards[i];
    
      // Each entry carries the card id, which onItemSelected passes to getCard, and the card's
      // face image.
      ListMenuItem item = new ListMenuItem(card.getId(), null, card.getImgFaceResId());
      items.add(item);
    }

    // the last entry is the blank card, meaning "no card selected"
    Card card = new Card();
    card.setImgFaceResId(R.drawable.sw600px_blankcard_d0);
    // The blank entry has to stay last, because every default and every reset uses position count
    // - 1.
    ListMenuItem item = new ListMenuItem(card.getId(), null, card.getImgFaceResId());
    
    items.add(item);
    return items;
  }

}
