package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Карта.
 */
public final class Card implements Serializable
{
    private static final long serialVersionUID = 4;

    /**
     * Types run from 2 to 14, with the ace above the king.
     */
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIVE = 5;
    public static final int TYPE_SIX = 6;
    public static final int TYPE_SEVEN = 7;
    public static final int TYPE_EIGHT = 8;
    public static final int TYPE_NINE = 9;
    public static final int TYPE_TEN = 10;
    public static final int TYPE_JACK = 11;
    public static final int TYPE_QUEEN = 12;
    public static final int TYPE_KING = 13;
    public static final int TYPE_ACE = 14;

    public static final int SUIT_SPADES = 1;
    public final static int SUIT_CLUBS = 2;
    public final static int SUIT_DIAMONDS = 3;
    public final static int SUIT_HEARTS = 4;

    /** Карта находится в руке.*/
    public static final int HANDCARD = 0x01;
    /** Карта находится в боевом состоянии.*/
    public static final int MOVECARD = 0x02;
    /** Карта находится в блайнде или колоде.*/
    public static final int POOLCARD = 0x04;
    /** Карта была взята со стола во взятку.*/
    public static final int TRICKCARD = 0x10;
    /** Карта была взята в прикуп.*/
    public static final int WIDOWCARD = 0x08;
    /** Карта лежит рубашкой вверх.*/
    public static final int DOWNCARD = 0x20;
    /** Карта лежит рисунком вверх.*/
    public static final int FLAG_FACE = 0x00000002;

    public static final int FLAG_BLANK = 0x00000040;
    /** Карта видима.*/
    public static final int FLAG_VIS = 0x00000001;

    public static final int FLAG_SEL = 0x00000004;

    public static final int FLAG_BLINK = 0x00000010;
    public static final int FLAG_FLY = 0x00000008;

    public static final int FLAG_CLICKABLE = 0x00000100;

    public static final int FLAG_NOTICED = 0x00000080;

    /**
     * Карта является фантомной.
     */
    public static final int FLAG_PHANTOM = 0x00000200;
    public static final int FLAG_HORIZONTAL = 0x00000400;


    private String imageName;
    private String backImageName;
    /**
     * Transient fields are not serialized. After deserialization, tag, the image resource ids,
     * phantomCard and densityDpi come back as 0 or null and have to be set again.
     */
    private transient Object tag;

    /*
    * attr содержит битовые флаги FLAG_*.
    * */
    private int attr;
    /**
     * where holds one location constant such as HANDCARD. Those values reuse the bits of FLAG_*:
     * MOVECARD and FLAG_FACE are both 0x02. So a location must never be written into attr.
     */
    private int where;
    private int whose = 0;

    private int id;
    private int bindSmartId = 0;
    private int targetWhose;
    private transient int imgFaceResId = 0;
    private transient int imgBackResId = 0;
    private transient int imgResId = 0;

    private final int type;
    private final int suit;
    private final int weight;
    /**
     * This field is not transient. A comparator that is not Serializable makes serializing the
     * card throw NotSerializableException.
     */
    private Comparator<Card> comparator;

    public Card(int type, int suit, int weight)
    {
        super();

        this.type = type;
        this.suit = suit;
        this.weight = weight;
        // The default id combines type and suit. For example, queen (12) of hearts (4) gives 12 *
        // 10 + 4 = 124. Suits 1 to 4 keep this unique for types up to 14.
        this.id = type * 10 + suit;
    }

    public Card()
    {
        // type, suit and weight are all 0, so id is 0. FLAG_BLANK is the only thing that sets this
        // card apart.
        this(0,0,0);

        setAttr(FLAG_BLANK, true);
    }

    /**
     * Копирует все атрибуты объекта card.
     * @param card - объект.
     */
    public Card(Card card)
    {
        // Copies type, suit, weight, whose, attr, tag, image names, resource ids, id and the
        // phantomCard reference. where, targetWhose, bindSmartId and comparator keep their
        // defaults.
        this(card.getType(), card.getSuit(), card.getWeight());

        setWhose(card.getWhose());
        setAttr(card.getAttr());
        setTag(card.getTag());
        setImageName(card.getImageName());
        setBackImageName(card.getBackImageName());
        setImgFaceResId(card.getImgFaceResId());
        setImgBackResId(card.getImgBackResId());
        setImgResId(card.getImgResId());
        setId(card.getId());
        phantomCard = card.phantomCard;
    }

    public int getBindSmartId()
    {
        return bindSmartId;
    }

    public void setBindSmartId(int bindSmartId)
    {
        this.bindSmartId = bindSmartId;
    }

    public int getAttr()
    {
        return attr;
    }

    public void setAttr(int attr)
    {
        this.attr = attr;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * @return пользовательский объект
     */
    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    public String getImageName()
    {
        return imageName;
    }

    public void setImageName(String name)
    {
        this.imageName = name;
    }

    /**
     * @param backImageName
     */
    public void setBackImageName(String backImageName)
    {
        this.backImageName = backImageName;
    }

    /**
     * Возвращает имя задней (рубашки) изображения карты.
     * @return имя задней (рубашки) изображения карты.
     */
    public String getBackImageName()
    {
        return backImageName;
    }

    public int getSuit()
    {
        return suit;
    }

    public int getType()
    {
        return type;
    }

    public int getWeight()
    {
        return weight;
    }

    public int getWhere()
    {
        return where;
    }

    public void setWhere(int where)
    {
        this.where = where;
    }

    public int getWhose()
    {
        return whose;
    }

    public void setWhose(int whose)
    {
        this.whose = whose;
    }

    /**
     * Добавляет или убирает аттрибут.
     * @param mask - маска
     * @param add - добавить, иначе удалить
     */
    public void setAttr(int mask, boolean add)
    {
        // Only the bits in mask change, and all other bits keep their value. For example,
        // setAttr(FLAG_SEL, false) clears 0x04 and nothing else.
        if (add)
            attr = attr | mask;
        else
            attr = attr & (~mask);
    }

    /**
     * Определяет есть аттрибут.
     * @param mask - маска
     * @return {@code true} - есть, {@code false} - нет.
     */
    public boolean isAttr(int mask)
    {
        // True if any bit of mask is set. For example, isAttr(FLAG_VIS | FLAG_FACE) is true when
        // only FLAG_VIS is present.
        return (attr & mask) > 0;
    }

    /**
     *
     * @return куда нужно переслать карту
     */
    public int getTargetWhose()
    {
        return targetWhose;
    }

    /**
     * @param targetWhose куда нужно переслать карту
     */
    public void setTargetWhose(int targetWhose)
    {
        this.targetWhose = targetWhose;
    }

    /**
     * @return id ресурсов, содержащий изображения лицевой стороны карты
     */
    public int getImgFaceResId()
    {
        return imgFaceResId;
    }

    /**
     * @param resId id ресурсов, содержащий изображения лицевой стороны карты
     */
    public void setImgFaceResId(int resId)
    {
        this.imgFaceResId = resId;
    }

    /**
     * @return id ресурсов, содержащий изображения задней стороны карты
     */
    public int getImgBackResId()
    {
        return imgBackResId;
    }

    /**
     * @param resId id ресурсов, содержащий изображения задней стороны карты
     */
    public void setImgBackResId(int resId)
    {
        this.imgBackResId = resId;
    }

    /**
     * @return id ресурсов, содержащий изображения обеих сторон карты
     */
    @Deprecated
    public int getImgResId()
    {
        return imgResId;
    }

    /**
     * @param resId id ресурсов, содержащий изображения обеих сторон карты
     */
    @Deprecated
    public void setImgResId(int resId)
    {
        this.imgResId = resId;
    }

    public void setComparator(Comparator<Card> comparator)
    {
        this.comparator = comparator;
    }

    /**
     * Сравнивает карты заданным comparator.
     *
     * @param o - с какой картой сравнивать
     * @return результат comparator, или 0 если он не задан
     */
    public int compare(Card o)
    {
        // Without a comparator, every pair compares as equal.
        if (comparator != null) return comparator.compare(this, o);

        return 0;
    }

    /**
     * Возвращает id изображения лицевой стороны, если карта лежит рисунком вверх, иначе рубашки.
     *
     * @return id изображения
     */
    public int getSuitedImgResId()
    {
        // Picks the face image when FLAG_FACE is set and the back image otherwise. When the
        // matching transient id is unset, this returns 0.
        boolean isFace = isAttr(Card.FLAG_FACE);
        return isFace ? getImgFaceResId() : getImgBackResId();
    }

    @Override
    public String toString()
    {
        // Returns imageName, which can be null.
        return getImageName();
    }

    public transient Card phantomCard;

    public transient int densityDpi;
}
