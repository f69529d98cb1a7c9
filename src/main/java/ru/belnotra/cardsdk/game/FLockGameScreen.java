package ru.belnotra.cardsdk.game;

/**
 * Блокирует или снимает блокировку игрового экрана
 */
public class FLockGameScreen extends Faze
{
    private GameManager mGameManager;
    private boolean mLock;
    private int mId;

    public int getId()
    {
        return mId;
    }
    /**
     *
     * @param gameManager - нужен для получения GameListener
     * @param lock - если true то блокирует иначе снимает блокировку
     * @param id - id фазы
     */
    public FLockGameScreen(GameManager gameManager, boolean lock, int id)
    {
        super();

        mGameManager = gameManager;
        mLock = lock;
        mId = id;
    }

    public void run()
    {
        // Without a listener the lock or unlock is dropped silently.
        GameListener gameListener = mGameManager.getGameListener();
        if (gameListener != null)
            gameListener.onLockGameArena(mLock);
    }
}
