/*
 * Drives the Pyramid game screen. One instance is kept per Controller and reused through
 * getInstanse, so it can outlive an activity. onCreate then rebinds it to the new activity's
 * views, ads and menu before starting the game manager. Callbacks from PyramidGameManager (time,
 * score, deal cross, game over, has-moves request) are posted to the UI thread through reusable
 * Runnable fields or new dialogs. Deck clicks, sensor clicks and a menu item all end in drawDeck.
 * Dialog answers come back through onClick, keyed by dialog id.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.g4.activities.FillCardContainerUiTask;
import ru.belnotra.atlas.android.g4.widget.BaseParentRow;
import ru.belnotra.atlas.android.g4.widget.CardLayoutDeckFace;
import ru.belnotra.atlas.android.g4.widget.CardLinearLayout;
import ru.belnotra.atlas.android.game.pyramid.PyramidGameListener;
import ru.belnotra.atlas.android.game.pyramid.PyramidGameManager;
import ru.belnotra.atlas.client.configuration.PyramidConfig;
import ru.belnotra.cardsdk.android.g4.widget.BaseParent;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.LockedOnClickListener;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.SensorController;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.game.Status;

public class PyramidActivityController extends AndroidActivityController implements PyramidGameListener {

  /**
   * * *** **** ***** Статические поля **** ***** *** *
   */

  static final int DIALOG_HAS_MOVES = 302;
  /**
   * Starts false and is set to false in both branches of initTimeScore, so setScore adds the "$"
   * prefix only if this field is set elsewhere.
   */
  private boolean mScoringVegas = false;

  /**
   * Слушатель фокуса карты.
   */

  private final CardFocusListener cardFocusListener = new CardFocusListener();

  /**
   * Слушатель клика по карте.
   */

  private final CardClickListener cardClickListener = new CardClickListener(this);

  /**
   * Слушатель касания карты.
   */
  private final CardTouchListener cardTouchListener = new CardTouchListener(this);

  /**
   * Слушатель клика по задней стороне колоды с картами.
   */

  private final DackBackClickListener deckBackClickListener = new DackBackClickListener(this);

  /**
   * A single shared instance: setTime overwrites its text before posting it. If two updates arrive
   * before the UI thread runs it, both runs show the newest text.
   */
  private final SetTimeTextUiTask setTimeTextUiTask = new SetTimeTextUiTask();

  private final SetScoreTextUiTask setScoreTextUiTask = new SetScoreTextUiTask();

  /**
   * Its views are bound in onCreate, so initTimeScore must not be called before onCreate has run
   * for the current activity.
   */
  private final InitTimeScoreUiTask initTimeScoreUiTask = new InitTimeScoreUiTask();

  /**
   * * *** **** ***** Поля **** ***** *** *
   */

  private PyramidGameManager mGameManager;

  private final Configuration mConfiguration;

  private final Customization mCustomization;

  /**
   * Looked up by this game's id in the constructor; onClick uses it to save statistics after a
   * reset.
   */
  private PyramidConfig mGameConfig;

  private Resources mRes;

  /**
   * Сенсор.
   */

  private SensorController mSensorController;

  /**
   * * *** **** ***** Конструкторы **** ***** *** *
   */

  private PyramidActivityController(Controller controller, Activity activity) {
    // Registering here lets getInstanse find this instance on the next call, even from a new
    // activity.
    super(controller, activity);
    controller.putGameScreenController(this);

    mRes = activity.getResources();

    mConfiguration = controller.getConfiguration();
    mCustomization = controller.getCustomization();

    mGameConfig = (PyramidConfig) mConfiguration.getGameConfig(getGameId());

    // loadGame can return null, for example when there is no saved game, and then a fresh manager
    // is made. Either way init attaches this controller as its listener before the manager is
    // handed to the base class.
    mGameManager = (PyramidGameManager) mGameConfig.loadGame();
    if (mGameManager == null)
      mGameManager = new PyramidGameManager();
    mGameManager.init(this, true);
    setGameManager(mGameManager);

    // createSensorController may return null, so every sensor use checks for it. A sensor click
    // draws from the deck, and it starts enabled or disabled according to the config's sensor
    // flag.
    mSensorController = SensorController.createSensorController(activity);
    if (mSensorController != null) {
      mSensorController.setClickListener(new SensorDackBackClickListener());
      PyramidConfig config = (PyramidConfig) getGameConfig();
      mSensorController.setEnable(config.isSensor());
    }
  }

  /**
   * Returns the controller already stored under GAME_ID_PYRAMID; only when there is none is a new
   * one built, and it registers itself. When an instance is reused, the activity argument is
   * ignored here, and onCreate binds the new activity.
   */
  public static PyramidActivityController getInstanse(Controller controller, Activity activity) {
    PyramidActivityController gsc = (PyramidActivityController) controller.getGameScreenController(AndroidController.GAME_ID_PYRAMID);
    //  Если в Controller нет GameScreenController, то создаём новый
    if (gsc == null)
      gsc = new PyramidActivityController(controller, activity);
    return gsc;
  }

  /**
   * * *** **** ***** Public методы **** ***** *** *
   */

  @Override
  public void onCreate(Activity activity, Bundle savedInstanceState) {
    super.onCreate(activity, savedInstanceState);
    // The content view must be set before any findViewById below, or every lookup returns null.
    activity.setContentView(R.layout.pyramid_game_screen_v1g4);

    //  View базового основного экрана.
    setMainView(getGameFragmentId(), (ViewGroup) activity.findViewById(R.id.view_game_screen));

    //  gameArena - игровая арена
    setGameArenaView((ViewGroup) activity.findViewById(R.id.gameArena));

    // The UI tasks are rebound on each onCreate because this controller may be reused by a newer
    // activity whose views replace the old ones.
    setTimeTextUiTask.timeView = (TextView) activity.findViewById(R.id.time_text);

    setScoreTextUiTask.scoreView = (TextView) activity.findViewById(R.id.score_text);

    initTimeScoreUiTask.timeCont = activity.findViewById(R.id.solit_game_time_cont);
    initTimeScoreUiTask.scoreCont = activity.findViewById(R.id.solit_game_score_cont);
    initTimeScoreUiTask.scoreTitleView = (TextView) activity.findViewById(R.id.score_title);

    //  Рекламные контейнеры
    Resources res = activity.getResources();
    String adunitid = res.getString(R.string.adunitid_pyramid_game);
    // One banner container for each orientation, both using the same ad unit; create receives the
    // current orientation.
    adController.add(new AdContainer(activity, getGameMainView(), adunitid,
            R.id.portraitAdCont, android.content.res.Configuration.ORIENTATION_PORTRAIT));
    adController.add(new AdContainer(activity, getGameMainView(), adunitid,
            R.id.landscapeAdCont, android.content.res.Configuration.ORIENTATION_LANDSCAPE));
    adController.add(new InterstitialAdContainer(activity, res.getString(R.string.adunitid_interstitial), getGameCustom().interstitialAdSkeepCount()));
    adController.create(res.getConfiguration().orientation);

    menuManager.onCreate();

    // Starts the game last, so manager callbacks such as setTime find their views already bound.
    onStartGameManager();

  }

  @Override
  public void onLockGameArena(boolean lock) {
    super.onLockGameArena(lock);
    // The lock is passed to the touch, click and double-click listeners so cards ignore input
    // while the arena is locked.
    cardTouchListener.setLockTouch(lock);
    cardClickListener.setLockTouch(lock);
    getCardDoubleClickListener().setLockTouch(lock);
  }

  @Override
  public Runnable createFillCardContainerAction(Collection<Smart> smarts, Runnable drawCompletedAction) {
    // Card views are placed under the cardsColumnRow container of the current activity.
    BaseParentRow baseParent = new BaseParentRow((ViewGroup) getActivity().findViewById(R.id.cardsColumnRow));
    return new FillCardContainer(this, smarts, drawCompletedAction, baseParent);
  }

  @Override
  public int getGameId() {
    return AndroidController.GAME_ID_PYRAMID;
  }

  /**
   * * *** **** ***** Public методы **** ***** *** *
   */

  /**
   * Обработка кликов и свайпов сенсора по задней части колоды с картами.
   */

  public void clickDeckBack() {
    // Reached from the deck image click, the sensor click and menu item 9, which all draw through
    // the game manager.
    mGameManager.drawDeck();
  }

  @Override
  public boolean appMenuSelected(int itemId, View v) {
    // The base class handles its items first; item 9 draws from the deck unless the screen is
    // locked, and reports the item as handled in both cases.
    if (super.appMenuSelected(itemId, v))
      return true;

    switch (itemId) {

      case 9:
        if (!isLockScreen())
          clickDeckBack();
        return true;

    }
    return false;
  }

  @Override
  public void setTime(int time) {
    // May be called off the UI thread, so the text is stored and the view update is posted.
    setTimeTextUiTask.timeText = String.valueOf(time);
    getActivity().runOnUiThread(setTimeTextUiTask);
  }

  @Override
  public void setScore(int score) {
    // With Vegas scoring a score of 25 shows "$25", otherwise "25".
    setScoreTextUiTask.scoreText = mScoringVegas ? "$" + score : String.valueOf(score);
    getActivity().runOnUiThread(setScoreTextUiTask);
  }

  @Override
  public void initTimeScore(boolean vistime, boolean visScore, int scoring) {
    CharSequence scoreTitle = null;
    // Scoring 1 gives the score title string; any other value gives null, and then the title view
    // keeps whatever text it had.
    switch (scoring) {
      case 1:
        scoreTitle = mRes.getText(R.string.solit_game_score);
        mScoringVegas = false;
        break;
      default:
        scoreTitle = null;
        mScoringVegas = false;
        break;
    }
    initTimeScoreUiTask.visTime = vistime;
    initTimeScoreUiTask.visScore = visScore;
    initTimeScoreUiTask.scoreTitle = scoreTitle;
    getActivity().runOnUiThread(initTimeScoreUiTask);
  }

  @Override
  public void setEnableDealCross(final Smart smart, final boolean enable) {
    //  Делаем в потоке, отвечающим за UI
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        // Looks up the layout by smart id on the UI thread; an unknown id is ignored. The blank
        // image uses level 1 when enabled and level 0 when disabled.
        CardLayout srcCardLayout = cardLayouts.get(smart.getId());
        if (srcCardLayout != null)
          srcCardLayout.blankView.setImageLevel(enable ? 1 : 0);
      }

    };

    getActivity().runOnUiThread(runnable);
  }

  public SensorController getSensorController() {
    return mSensorController;
  }

  @Override
  public List<ListMenuItem> getAppMenuItems() {
    // Eight fixed items come first. Credits is shown only when ads are supported; otherwise a
    // blank item takes its slot, so the later items keep their positions. The game items are
    // passed through setMenuItemsMultipleOfFour and then added at the end.
    ArrayList<ListMenuItem> list = new ArrayList<ListMenuItem>(16);
    list.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
    list.add(new ListMenuItem(MENU_RESTART_ID, mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
    list.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
    list.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements), R.drawable.ic_menu_achievements));
    if (mCustomization.isSupportAds())
      list.add(new ListMenuItem(MENU_CREDITS_ID, mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));
    else
      list.add(blankMenuItem);

    list.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
    list.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));
    list.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
    List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
    getMenuGameItems(getActivity(), gameItems, null, getGameId());
    setMenuItemsMultipleOfFour(gameItems);
    list.addAll(gameItems);
    return list;
  }

  /**
   * * *** **** ***** Переопределенные методы **** ***** *** *
   */
  @Override
  public void onResume() {
    // The sensor starts before the base resume and stops before the base pause, since it may be
    // null.
    if (mSensorController != null)
      mSensorController.start();
    super.onResume();
  }

  @Override
  public void onPause() {
    if (mSensorController != null)
      mSensorController.stop();
    super.onPause();
    // The touch listener is told to cancel after the base pause.
    cardTouchListener.onCancel();
  }

  @Override
  public List<ListMenuItem> getActionBarItems() {
    Context context = getActivity();
    // Theme attributes at indices 2, 3, 4 and 8 give the action bar icons, with 0 if one is
    // missing. The TypedArray must be recycled after reading, as the platform requires.
    TypedArray a = context.obtainStyledAttributes(R.styleable.Theme);

    ArrayList<ListMenuItem> list = new ArrayList<ListMenuItem>(4);
    list.add(new ListMenuItem(MENU_MENU_ID, null, a.getResourceId(2, 0)).setClickAnimated(true));
    list.add(new ListMenuItem(MENU_UNDO_ID, null, a.getResourceId(3, 0)).setClickAnimated(true));
    list.add(new ListMenuItem(MENU_REDO_ID, null, a.getResourceId(4, 0)).setClickAnimated(true));
    list.add(new ListMenuItem(MENU_NEXT_ID, null, a.getResourceId(8, 0)));

    a.recycle();
    return list;
  }

  @Override
  public void showSettingScreen() {
    Activity activity = getActivity();
    // Settings open in a separate activity rather than a dialog.
    Intent intent = new Intent(activity, PyramidPreferenceWithHeaders.class);
    activity.startActivity(intent);
  }

  @Override
  public void showStatisticScreen(int index) {
    FragmentManager fm = getActivity().getFragmentManager();

    // Any statistics dialog already shown under the same tag is dismissed first, so reopening it,
    // for example after a reset, does not stack a second copy.
    Fragment statisticDialog = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
    if (statisticDialog instanceof DialogFragment)
      ((DialogFragment) statisticDialog).dismiss();

    StatisticList statisticList = mGameManager.getStatisticList();
    Bundle data = new Bundle();
    data.putSerializable("statisticList", statisticList);
    data.putInt("index", index);
    AlertDialogFragment dialogFragment = new StatisticDialog.Builder().setTitle(R.string.menu_stats).setIcon(R.drawable.icon_19_piediagram).setData(data).create();
    dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
  }

  @Override
  public String getLeaderboardId() {
    StatisticList statisticList = mGameManager.getStatisticList();
    // The leaderboard follows the id of the statistic currently selected in the list.
    int id = statisticList.getStatisticAt(statisticList.getCurrentStatsId()).getId();
    return getGameCustom().getLeaderboardId(id);
  }

  @Override
  public void gameOver(Statistic statistic) {
    // Accomplishments are pushed before the dialog opens. The statistic goes into a "data" bundle,
    // which is where GameOverDialog reads it. The dialog cannot be cancelled, so the player must
    // choose one of its two buttons.
    pushAccomplishments();
    Bundle data = new Bundle();
    data.putSerializable("statistic", statistic);
    GameOverDialog.Builder builder = new GameOverDialog.Builder();
    builder.setId(DIALOG_GAME_OVER2).setPositiveButton(R.string.dialog_new_game).setNegativeButton(R.string.dialog_exit).setData(data).setCancelable(false);
    AlertDialogFragment dialogFragment = builder.create();
    FragmentManager fm = getActivity().getFragmentManager();
    dialogFragment.show(fm, String.valueOf(DIALOG_GAME_OVER2));
  }

  @Override
  public void setPlayerBar(Collection<Integer> smartsId, Status status) {
  }

  @Override
  public View getCardsView(View container) {
    return container.findViewById(R.id.table_cards);
  }

  @Override
  public boolean isItselfMove(Card src, Card target) {
    // No move counts as a move onto itself in this game.
    return false;
  }

  @Override
  public void requestHasMoves() {
    // A non-cancelable yes/no dialog; the answer comes back to onClick under DIALOG_HAS_MOVES.
    AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder().setId(DIALOG_HAS_MOVES)
            .setMessage(R.string.pyramid_game_dialog_has_moves).setPositiveButton(R.string.dialog_yes)
            .setNegativeButton(R.string.dialog_no).setCancelable(false).create();
    FragmentManager fm = getActivity().getFragmentManager();
    dialogFragment.show(fm, String.valueOf(DIALOG_HAS_MOVES));
  }

  @Override
  public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
    // Dialog answers are routed by dialog id; ids not handled here go to the base class.
    switch (id) {
      case DIALOG_STATSTIC_RESET:
        //  Сброс выбранной статистики
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // The dialog data must carry "position", the index of the statistic to reset. The whole
          // list is then saved and the statistics screen is reopened at the same index.
          int index = data.getInt("position");
          StatisticList statisticList = mGameManager.getStatisticList();
          statisticList.getStatisticAt(index).reset();
          mGameConfig.saveStatistic(statisticList);
          showStatisticScreen(index);
        }
        break;

      case DIALOG_HAS_MOVES:
        // Only "yes" starts a new game, with argument 0; "no" leaves the current game as it is.
        if (which == DialogInterface.BUTTON_POSITIVE)
          startGame(0);
        break;

      default:
        super.onClick(dialog, which, id, data);
        break;
    }
  }

  /**
   * Maps each Smart to its card view in mainView by name. The deck back gets only a click listener
   * on its first child image; the other three kinds get touch, click and focus listeners with drag
   * support. A name not matched by any case returns null.
   */
  private final class FillCardContainer extends FillCardContainerUiTask {

    public FillCardContainer(
            GameScreenController controller,
            Collection<Smart> smarts,
            Runnable drawCompletedAction,
            BaseParent baseParent
    ) {
      super(controller, smarts, drawCompletedAction, baseParent);
    }

    @Override
    protected CardLayout getCardLayout(Smart smart) {
      CardLayout cardLayout = null;
      CardLinearLayout cardLinearLayout = null;
      CardLayoutDeckFace cardLayoutDeckFace = null;
      ImageView blankView = null;
      // With move-by-click-only set, dragMode is false while supportDragMode stays true.
      boolean dragMode = !gameConfig.isMoveByClickOnly();
      switch (smart.getName()) {
        case Smart.SMART_NAME_DECKFACE:
          cardLayoutDeckFace = (CardLayoutDeckFace) mainView.findViewById(R.id.deck_face);
          cardLayoutDeckFace.imgBgCardResId = R.drawable.bg_card;
          cardLayoutDeckFace.blankImageNameDef = "blankcard";
          cardLayoutDeckFace.cardTouchListener = cardTouchListener;
          cardLayoutDeckFace.cardClickListener = cardClickListener;
          cardLayoutDeckFace.cardFocusListener = cardFocusListener;
          cardLayoutDeckFace.supportDragMode = true;
          cardLayoutDeckFace.dragMode = dragMode;
          cardLayoutDeckFace.takeCard = 1;
          cardLayout = cardLayoutDeckFace;
          break;

        case Smart.SMART_NAME_DECK:
          cardLayout = (CardLayout) mainView.findViewById(R.id.deck_back);
          cardLayout.blankImageNameDef = "bg_deck_blank_card";
          blankView = (ImageView) cardLayout.getChildAt(0);
          blankView.setOnClickListener(deckBackClickListener);
          break;

        case Smart.SMART_NAME_HOME:
          cardLayout = (CardLayout) mainView.findViewById(R.id.home);
          cardLayout.imgBgCardResId = R.drawable.bg_card;
          cardLayout.blankImageNameDef = "blankcard_p";
          cardLayout.cardTouchListener = cardTouchListener;
          cardLayout.cardClickListener = cardClickListener;
          cardLayout.cardFocusListener = cardFocusListener;
          cardLayout.supportDragMode = true;
          cardLayout.dragMode = dragMode;
          break;

        case Smart.SMART_NAME_ROW:
          cardLinearLayout = (CardLinearLayout) mainView.findViewById(R.id.rows);
          // Each row uses its smart's column as the child index, so column 3 maps to the fourth
          // child of the rows layout.
          cardLayout = (CardLayout) cardLinearLayout.getChildAt(smart.getColumn());
          cardLayout.imgBgCardResId = R.drawable.bg_card;
          cardLayout.blankImageNameDef = "blankcard_p";
          cardLayout.cardTouchListener = cardTouchListener;
          cardLayout.cardClickListener = cardClickListener;
          cardLayout.cardFocusListener = cardFocusListener;
          cardLayout.supportDragMode = true;
          cardLayout.dragMode = dragMode;
          break;
      }
      return cardLayout;
    }

  }

  /* Classes */

  private final class SetTimeTextUiTask implements Runnable {

    /**
     * Bound to the current activity's time view in onCreate.
     */
    TextView timeView;

    String timeText;

    @Override
    public void run() {
      timeView.setText(timeText);
    }

  }

  private final class SetScoreTextUiTask implements Runnable {

    TextView scoreView;

    String scoreText;

    @Override
    public void run() {
      scoreView.setText(scoreText);
    }

  }

  private final class InitTimeScoreUiTask implements Runnable {

    boolean visTime;

    boolean visScore;

    View timeCont;

    View scoreCont;

    CharSequence scoreTitle;

    TextView scoreTitleView;

    @Override
    public void run() {
      timeCont.setVisibility(visTime ? View.VISIBLE : View.GONE);
      scoreCont.setVisibility(visScore ? View.VISIBLE : View.GONE);
      // The title is replaced only when the score is visible and a title was given.
      if (visScore && scoreTitle != null)
        scoreTitleView.setText(scoreTitle);
    }

  }

  private final class DackBackClickListener extends LockedOnClickListener {

    public DackBackClickListener(GameScreenController controller) {
      super(controller);
    }

    @Override
    public void onClickImp(View view) {
      // A click while the menu is open is ignored.
      if (!isOpenMenu())
        clickDeckBack();
    }

  }

  private final class SensorDackBackClickListener implements SensorController.SensorClickListener {

    @Override
    public void onClick() {
      // Sensor clicks draw from the deck with no menu or lock check of their own.
      PyramidActivityController.this.clickDeckBack();
    }

  }
}
