/*
 * Models one row of the control table as a mutable Control, together with the query that reads all
 * its columns and a per-cursor index map. Besides its fixed fields, each Control keeps extra
 * settings as key-value lines in reservedText, which the typed getters and setters read and
 * rewrite through readKey and setKeyValue. Static helpers map a step type and its flag bits to
 * icons or to a rotation label.
 */
package com.welralio.secondfrep;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;

public final class  ControlTable
{
	/**
	 * The no-argument constructor resets the ids to -1 and the strings to empty; the copy
	 * constructors start from Java defaults, so a null string in the source stays null here.
	 */
	public static final class  Control
	{
		public long			rowId;
		public int				type;
		public long			imgId;
		public long			memId;
		public int				flag;
		public int				timeout;
		public int				fromIndex;
		public int				toIndex;
		
		public int				reservedInt;
		public String			pkg;	
		public String			cls;
		public String			content;
		public String			reservedText;		// lines of key immediately followed by its value
		/**
		 * Set true by setKeyValue unless the key is empty or already holds that value; copyFrom
		 * and reset never copy or clear it.
		 */
		public boolean			modified=false;
		
		public Control()
		{
			reset();
		}
		public Control(Control item)
		{
			copyFrom(item);
		}
		public Control(int iType, Control parent)
		{
			copyFrom(parent);
			type=iType;
		}
		/**
		 * A null string in the source leaves this object's own value in place rather than clearing
		 * it.
		 */
		public final void  copyFrom(Control src)
		{
			this.rowId=src.rowId;
			this.type=src.type;
			this.imgId=src.imgId;
			this.memId=src.memId;
			this.flag=src.flag;
			this.timeout=src.timeout;
			this.fromIndex=src.fromIndex;
			this.toIndex=src.toIndex;
			
			this.reservedInt=src.reservedInt;
			if (src.pkg!=null) this.pkg=new String(src.pkg);
			if (src.cls!=null) this.cls=new String(src.cls);
			if (src.content!=null) this.content=new String(src.content);
			if (src.reservedText!=null) this.reservedText=new String(src.reservedText);
		}
		
		/**
		 * True only when every bit of f is set: with flag 6, hasFlag(2) is true, hasFlag(3) is
		 * false, and hasFlag(0) is always true.
		 */
		public final boolean  hasFlag(int f)
		{
			return (f==(this.flag&f));
		}
		/**
		 * A 0 removes the key, which readIntKey also reports as 0.
		 */
		public final void  setMs(int ms, boolean  flagType)
		{
			if (ms==0) setKeyValue((flagType) ? "successms:" : "failms:", null);
			else setKeyValue((flagType) ? "successms:" : "failms:", String.valueOf(ms));
		}
		public final int  getMs(boolean  flagType)
		{
			return readIntKey((flagType) ? "successms:" : "failms:");
		}
		public final void  setBeforeMs(int ms)
		{
			if (ms==0) setKeyValue("beforems:", null);
			else setKeyValue("beforems:", String.valueOf(ms));
		}
		public final int  getBeforeMs()
		{
			return readIntKey("beforems:");
		}
		public final void  setDir(boolean flag, StorageEntry sd)
		{
			setKeyValue((flag) ? "successdir:" : "faildir:", (sd==null) ? null : StorageEntry.encodeFolderRef(sd));
		}
		public final StorageEntry  getDir(boolean flag)
		{
			return StorageEntry.parse(readKey((flag) ? "successdir:" : "faildir:"));
		}
		public final String  getName(boolean  flag)
		{
			String name =readKey((flag) ? "successname:" : "failname:");
			return (!(((name!=null) ? name.length() : 0)>0)) ? null : name;
		}
		public final int  getImageTapMs()
		{
			return readIntKey("imagetapms:");
		}
		public final void  setImageRect(String rect)
		{
			if (rect==null) setKeyValue("imagerect:", null);
			else setKeyValue("imagerect:", rect);
		}
		public final boolean  hasImagePath()
		{
			String path=readKey("imagepath:");
			return ((path!=null) ? path.length() : 0)>0;
		}
		public final String  getImageRectText()
		{
			return readKey("imagerect:");
		}
		public final Point  getImageSize()
		{
			// Width and height come from the stored rectangle: left 10, top 20, right 110, bottom
			// 70 gives 100 by 50. A missing or empty key, or a null rect, gives null.
			String value=readKey("imagerect:");
			if (((value!=null) ? value.length() : 0)>0)
			{
				Rect  rect= CommandEvaluator.resolveRect(value , null, null);
				return (rect==null) ? null : new Point(rect.right-rect.left, rect.bottom-rect.top);
			}
			return null;
		}
		public final void  setOffsetRect(String rect)
		{
			if (rect==null) setKeyValue("offsetrect:", null);
			else setKeyValue("offsetrect:", rect);
		}
		/**
		 * Missing, empty and non-numeric values all read as 0, the same as a stored zero.
		 */
		public final int  readIntKey(String key)
		{
			String value=readKey(key);
			if (value!=null&&(value.length()>0))
			{
				try
				{
					return Integer.parseInt(value);
				}
				catch (NumberFormatException localNumberFormatException) {}
			}
			return 0;
		}
		/**
		 * Entries are key, value, LF lines, matched at a line start. Storing the value already
		 * held returns without setting modified; otherwise the old line is cut out and a non-null
		 * value is appended at the end. Example: on "a:1\nb:2\n", setKeyValue("a:", "3") breaks at
		 * start 0, end 3, keeps "b:2\n" and yields "b:2\na:3\n".
		 */
		public final void  setKeyValue(String key, String value)
		{
			if (!(key.length()>0)) return;
			int start=0;
			int end=-1;
			if (reservedText!=null)
			{
				for (end=reservedText.indexOf('\n', 0); end >=0; end=reservedText.indexOf('\n', start))
				{
					if (reservedText.startsWith(key, start))
					{
						if (reservedText.substring(start+key.length() , end).equals(value)) return;
						break;
					}
					start=end+1;
				}
				// Holds for the line the loop broke on, or for a last line without LF once the
				// loop runs out; in that case end is -1, so str2 stays empty and only the text
				// before start survives.
				if (reservedText.startsWith(key, start))
				{
					String str2="", str1="";
					if (start>0) str1=reservedText.substring(0, start);
					if (end>0&&(end+1)<reservedText.length()) str2=reservedText.substring(end+1);
					reservedText=str1+str2;
				}
				if (value!=null) reservedText += key + value + '\n'; // end with lf...
			}
			else if (value!=null) reservedText=key + value + '\n';
			modified= true;
		}
		/**
		 * Returns the text after the key up to the next LF, an empty string for a key with no
		 * value, and null when reservedText is null, the key is empty or no line matches.
		 */
		public final String  readKey(String key)
		{
			int start=0;
			int end;
			if (reservedText!=null&&key.length()>0)
			{
				for (end=reservedText.indexOf('\n', 0); end >=0; end=reservedText.indexOf('\n', start))
				{
					if (reservedText.startsWith(key, start))
						return reservedText.substring(start+key.length() , end); /// format is 'key' 'value' '\n' (LF char).
					start=end+1;
				}
				if (reservedText.startsWith(key, start))
					return reservedText.substring(start+key.length()); // '\n' (LF char) is not found.
			}
			return null;
		}
		public final void  reset()
		{
			rowId=-1;
			type=0;
			imgId=-1;
			memId=-1;
			flag=0;
			timeout=0;
			fromIndex=0;
			toIndex=0;

			reservedInt=0;
			pkg="";
			cls="";
			content="";
			reservedText="";
		}
		public final boolean  isGestureType()
		{
			return (type==1)||(type==12)||(type==20)||(type==22);
		}
		public final boolean  isTimedWait()
		{
			// Type 19 counts only with a positive memId, so the -1 set by reset does not qualify.
			return (type==17)||((type==19)&&(memId>0));
		}
		/**
		 * Yields a drawable id, or -3 for types 1, 20 and 22 and -2 for types 2, 5, 8, 13 and 17;
		 * type 4 and unlisted types give 0.
		 */
		public static final int  typeIcon(int type)
		{
			switch (type)
			{
			case 1:
			case 20:
			case 22:
				return -3;
			case 0:
				return R.drawable.ic_step_type0;
			case 2:
			case 5:
			case 8:
			case 13:
			case 17:
				return -2;
			case 3:
				return R.drawable.ic_step_type3;
			case 6:
				return R.drawable.ic_step_type6;
			case 7:
				return R.drawable.ic_step_type7;
			case 9:
				return R.drawable.ic_step_type9;
			case 10:
				return R.drawable.ic_step_type10;
			case 11:
				return R.drawable.ic_step_type11;
			case 4:
			default:
				return 0;
			case 12:
				return R.drawable.ic_step_type12;
			case 14:
				return R.drawable.ic_step_type14;
			case 15:
				return R.drawable.ic_step_type15;
			case 16:
				return R.drawable.ic_step_type16;
			case 18:
				return R.drawable.ic_step_type18;
			case 19:
				return R.drawable.ic_step_type19;
			case 21:
				return R.drawable.ic_step_type21;
			}
		}
		public static final int  typeIconVariant(int type, int flag)
		{
			int t=type;
			if (t==0||t==1||t==3||t==6||t==7||t==12||t==19||t==22)
			{
				if (t==3)
				{
					// Only the low three bits choose the check mode; values 6 and 7 get the
					// default variant.
					flag &=7;
					if (flag==0) return R.drawable.ic_check_mode0;
					if (flag==1) return R.drawable.ic_check_mode1;
					if (flag==2) return R.drawable.ic_check_mode2;
					if (flag==3) return R.drawable.ic_check_mode3;
					if (flag==4) return R.drawable.ic_check_mode4;
					if (flag==5) return R.drawable.ic_check_mode5;
					else return R.drawable.ic_variant_default;
				}
				if (t==19)
					return (flag==0) ? 0 : R.drawable.ic_variant_default;
				// For types 0, 6 and 7 the whole flag is compared first, so flag 3 gives the home
				// icon rather than ic_dir_3. Type 12 skips this and reaches the direction test.
				if (t==0||t==6||t==7)
				{
					// key codes
					if (flag==3) return R.drawable.ic_key_home;
					if (flag==4) return R.drawable.ic_key_back;
					if (flag==187) return R.drawable.ic_key_recents;
					if (flag==23) return R.drawable.ic_key_center;
					if (flag==22) return R.drawable.ic_key_right;
					if (flag==21) return R.drawable.ic_key_left;
					if (flag==20) return R.drawable.ic_key_down;
					if (flag==19) return R.drawable.ic_key_up;
				}
				if (t==0||t==6||t==7||t==12)
				{
					// The low byte picks the direction. For 4 and 8, bits 512 and 1024 choose
					// among four icons, so type 12 with flag 1540 (4+512+1024) gets ic_dir_4_d.
					int d=flag&255;
					if (d==1) return R.drawable.ic_dir_1;
					if (d==2) return R.drawable.ic_dir_2;
					if (d==3) return R.drawable.ic_dir_3;
					if (d==4) return (flag&512)!= 0 ? (((flag&1024))!= 0 ? R.drawable.ic_dir_4_d : R.drawable.ic_dir_4_c) : (((flag&1024))!= 0 ? R.drawable.ic_dir_4_b : R.drawable.ic_dir_4);
					if (d==8) return (flag&512)!= 0 ? (((flag&1024))!= 0 ? R.drawable.ic_dir_8_d : R.drawable.ic_dir_8_c) : (((flag&1024))!= 0 ? R.drawable.ic_dir_8_b : R.drawable.ic_dir_8);
					if (d==16) return R.drawable.ic_dir_16;
				}
				return ((flag&64)==64) ? R.drawable.ic_variant_flag64 : 0;
			}
			if (t==2)
				return R.drawable.ic_step_type0;
			if (t==8||t==17)
				return R.drawable.ic_variant_default;
			if (t==13)
				return R.drawable.ic_variant_type13;
			if (t==5)
				return R.drawable.ic_variant_type5;
			return 0;
		}
		/**
		 * Reads the low three bits: 0 to 3 give one angle, 4 and 5 join two with a comma, and 6
		 * and 7 give an empty string; motion 12 masks to 4.
		 */
		public static final String  rotationLabel(int motion, Resources resource)
		{
			motion &=7;
			return (motion==0) ? resource.getString(R.string.rotation, 0)
					: (motion==1) ? resource.getString(R.string.rotation, 90)
					: (motion==2) ? resource.getString(R.string.rotation, 180)
					: (motion==3) ? resource.getString(R.string.rotation, 270)
					: (motion==4) ? resource.getString(R.string.rotation, 0)+","+resource.getString(R.string.rotation, 180)
					: (motion==5) ? resource.getString(R.string.rotation, 90)+","+resource.getString(R.string.rotation, 270) : "";
		}
		@Override
		public final String  toString()
		{
			return "Control"+" type:"+type+" flag:"+flag+" timeout:"+timeout+" cls:"+cls+" pkg:"+pkg;
		}
	}
	/**
	 * Column positions in querySql order; null until bindColumns runs, and -1 for any column the
	 * cursor lacks.
	 */
	public int[]  ids;
	public static final String[]  allColumns=new String[13];
	public static final String  querySql="SELECT "+"_id, i_type, l_imgid, l_memid, i_flag, i_timeout, i_from, i_to, i_reserved, str_pkg, str_cls, str_content, str_reserved"+" FROM "+"control";
	public final void  bindColumns(Cursor cursor)
	{
		ids=new int[13] ; 
		ids[0]=cursor.getColumnIndex("_id");
		ids[1]=cursor.getColumnIndex("i_type");
		ids[2]=cursor.getColumnIndex("l_imgid");
		ids[3]=cursor.getColumnIndex("l_memid");
		ids[4]=cursor.getColumnIndex("i_flag");
		ids[5]=cursor.getColumnIndex("i_timeout");
		ids[6]=cursor.getColumnIndex("i_from");
		ids[7]=cursor.getColumnIndex("i_to");
		ids[8]=cursor.getColumnIndex("i_reserved");
		ids[9]=cursor.getColumnIndex("str_pkg");
		ids[10]=cursor.getColumnIndex("str_cls");
		ids[11]=cursor.getColumnIndex("str_content");
		ids[12]=cursor.getColumnIndex("str_reserved");
	}
	public ControlTable()
	{
	}
}
