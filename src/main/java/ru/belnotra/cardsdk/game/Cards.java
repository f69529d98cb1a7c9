package ru.belnotra.cardsdk.game;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.util.HashMap;
import java.util.List;

import ru.belnotra.cardsdk.client.configuration.GameConfig;

public abstract class Cards
{
    /**
     * Используется для хранения готовых изображений, чтобы каждый раз не подгонять под нужную ширину
     */
    public transient static LruCache<String, Drawable> sCashCardDrawable = null;

    public abstract void init(GameConfig config);

    /**
     * The parts are joined with no separator. For example, (123, true, 480, 2) gives
     * "123true4802". Every parameter that changes the scaled drawable has to be part of the key,
     * or the cache returns an image of the wrong size.
     */
    public static String createKeyCash(int imgCardResId, boolean vertical, int cardDensityDpi, int designDeck)
    {
        return "" + imgCardResId + vertical + cardDensityDpi + designDeck;
    }

    public abstract HashMap<Integer, Card> getMapCards();

    public abstract Card getCardAt(int index);

    public abstract Card getCard(int id);

    public abstract Card getCard(int whose, int where, int type, int suit);

    /**
     * Создает новое имя для изображения карты
     *
     * @param oldImageName - старое имя изображения
     * @param resId - id ресурсов, в которых хранится изображение
     * @return новое имя для изображения карты
     */
    public abstract String createNewImageName(String oldImageName, int resId);

    public abstract void copyCardInto(Smart smart);

    public abstract void copyAllInto(Smart smart);

    public abstract List<Card> toList();

    /**
     * Возвращает массив из имеющихся ссылок на экземпляры этого класса карт
     * @return массив ссылок
     */
    public abstract Card[] getCards();

    /**
     * Возвращает количество имеющихся объектов карт
     * @return количество имеющихся объектов карт
     */
    public abstract int size();

    /**
     * Возвращает количество карт удовлетворяющих условиям
     * @return количество карт удовлетворяющих условиям
     */
    public abstract int getVolCards(int type, int suit, int where, int whose);

    public abstract Card getMin(int whose, int where, int attr);
    public abstract Card getMax(int whose, int where, int attr);

    public abstract Card getMinWeightCard(int whose, int where, int attr);
    public abstract Card getMaxWeightCard(int whose, int where, int attr);

    /**
     * Освобождает карты
     */
    public abstract void release();

    /**
     * Receives the face and back image ids, which Card keeps only in transient fields.
     */
    public abstract void refreshImagesId(int imageFaceResId, int imageBackResId);
}
