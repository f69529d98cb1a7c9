/*
 * Durak rating manager whose only change is to order rates with RateComparator.
 */
package ru.belnotra.atlas.android.game.durak;

import java.io.Serializable;
import java.util.Comparator;

import ru.belnotra.atlas.android.activities.durak.DurakActivityController;
import ru.belnotra.cardsdk.game.RateManager;

public class DurakRateManager extends RateManager {

	private static final long serialVersionUID = 2978443507522639096L;

	public DurakRateManager(DurakActivityController gameScreenController) {
		super(gameScreenController);
	}

	@Override
	protected Comparator<Rate> createRateComparator() {
		return new RateComparator();
	}
	
	public static class RateComparator implements Comparator<Rate>, Serializable {

		private static final long serialVersionUID = 3046863444086141004L;

		@Override
		public int compare(Rate rate1, Rate rate2) {
			// A larger totalGame minus winning comes first, a rate with no games scores -1, ties
			// go to the smaller id, and equal ids give 0. Example: A with 10 games and 4 wins
			// scores 6, and B with 10 games and 8 wins scores 2, so compare(A, B) gives -1 and A
			// precedes B.
			int result = -1;

			if (rate1.id == rate2.id) {
				result = 0;
			} else {
				int value1 = rate1.totalGame == 0 ? -1 : rate1.totalGame - rate1.winning;
				int value2 = rate2.totalGame == 0 ? -1 : rate2.totalGame - rate2.winning;
				if (value1 < value2) result = 1;
				else if (value1 == value2 && rate1.id > rate2.id) result = 1;
			}

			return result;
		}

	}

}
