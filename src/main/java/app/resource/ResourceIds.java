/*
 * Groups integer Android resource ids by kind, strings in StringIds and drawables in DrawableIds,
 * as numbered static fields. Each holder has a private constructor, so it is used only through its
 * static fields. The fields are not final, so other code can reassign them at runtime and readers
 * see the current value.
 */
package app.resource;

public final class ResourceIds
{
	private ResourceIds()
	{
	}

	public static final class StringIds
	{
		public static int STRING_1 = 0x7f1002ae;
		public static int STRING_2 = 0x7f1002af;
		public static int STRING_3 = 0x7f1002b0;
		public static int STRING_4 = 0x7f1002f9;
		public static int STRING_5 = 0x7f1002fa;
		public static int STRING_6 = 0x7f1002fb;
		public static int STRING_7 = 0x7f100307;
		public static int STRING_8 = 0x7f100308;
		public static int STRING_9 = 0x7f100309;
		public static int STRING_10 = 0x7f10030a;
		public static int STRING_11 = 0x7f10030b;
		public static int STRING_12 = 0x7f10030c;
		public static int STRING_13 = 0x7f10030d;
		public static int STRING_14 = 0x7f100467;
		public static int STRING_15 = 0x7f100468;
		public static int STRING_16 = 0x7f100469;
		public static int STRING_17 = 0x7f10046a;
		public static int STRING_18 = 0x7f10046b;
		public static int STRING_19 = 0x7f10046c;
		public static int STRING_20 = 0x7f10046d;
		public static int STRING_21 = 0x7f10055f;

		private StringIds()
		{
		}
	}

	public static final class DrawableIds
	{
		public static int DRAWABLE_1 = 0x7f08004f;
		public static int DRAWABLE_2 = 0x7f080050;

		private DrawableIds()
		{
		}
	}
}
