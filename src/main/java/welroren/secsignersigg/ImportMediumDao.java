/*
 * BaseDao for ImportMedium objects. It also holds a zero-padding number format and a comparator
 * that orders import files by their numeric names. When two names hold the same number, the
 * comparator sends a mail through sendScheduleMail, so sorting with it can send mail.
 */
package welroren.secsignersigg;

import java.io.File;
import java.text.NumberFormat;
import java.util.Comparator;

import welroren.bo.Schedule;
import welroren.secpki.bo.ImportMedium;

public class ImportMediumDao extends BaseDao<ImportMedium> {

	private NumberFormat numberFormat;

	public ImportMediumDao(RequestContext requestContext, DaoConfig applicationServerThread) {
		super(requestContext, applicationServerThread);
		// The format uses at least three digits and no grouping: 7 becomes "007" and 1234 stays
		// "1234".
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumIntegerDigits(3);
		numberFormat.setGroupingUsed(false);
	}

	@Override
	protected ImportMedium createBo() {
		return new ImportMedium();
	}

	/**
	 * Names that are numbers sort by value, before every name that is not a number; two names that
	 * are not numbers compare as strings. For example, "12" against "abc" gives -1.
	 */
	class FileNameComparator implements Comparator<File>
	{
		private Schedule schedule;

		@Override
		public int compare(File f1,File f2)
		{
			File file1 = f1, file2 = f2;
					long id1, id2;
					try {
						id1 = Long.parseLong(file1.getName());
					} catch (Exception e) {
						Logger.logException(e);
						// The first file's name is checked before the second. If neither name
						// is a number, the two files are ordered by name.
						try {
							Long.parseLong(file2.getName());
						} catch (Exception e2) {
							return file1.getName().compareTo(file2.getName());
						}
						return 1;
					}
					try {
						id2 = Long.parseLong(file2.getName());
					} catch (Exception e) {
						Logger.logException(e);
						return -1;
					}
					// return 0 if equal, 1 if is greater, -1 if is smaller
					if (id1 < id2) {
						return -1;
					} else
					if (id1 > id2) {
						return 1;
					} else {
						// This branch is reached when both names parse to the same number, for
						// example "007" and "7".
						String message = file1.getAbsolutePath() + " hat denselben numerischen Namen wie " + file2.getAbsolutePath();
						sendScheduleMail(schedule, "Fehler: Elektronische Archivierung, DVD-Import Dateinamenskonflikt", message);
						return 0;
					}
		}
	}

	class MediumMarker {
	}

	private class PrivateMediumMarker {
	}

}
