package com.mivania.smedia;

import com.mivania.smedia.Common.Str;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parses the plain text of an M3U8 playlist into a list of segments, one per #EXTINF line, each
 * with a duration, a media URL and any key=value attributes.
 */
public class M3U8Kit {
	
	private static final String keyM3U8SegmentDuration = "key.M3U8SegmentDuration";
	private static final String keyM3U8SegmentMediaURLString = "key.M3U8SegmentMediaURLString";
	
	/**
	 * Returns null when the input is empty or does not begin with #EXTM3U; otherwise returns a
	 * list, which may hold no segments. The do/while(false) lets a failed header check leave early
	 * with break.
	 */
	private static M3U8SegmentInfoList m3u8SegmentInfoListValue(String m3u8String) {
		M3U8SegmentInfoList result = null;
		if( m3u8String.length() != 0 ) do {
			// check if m3u8String start with EXTM3U
			Str.Range theRange = Str.rangeOfString(m3u8String, "#EXTM3U");
			// The tag must sit at offset 0; "#EXTM3U" found further into the text still counts as
			// a failure.
			if( theRange.location == -1 || theRange.location != 0 ) {
				break;
			}
			result = new M3U8SegmentInfoList();
			// get first segment
			theRange = Str.rangeOfString(m3u8String, "#EXTINF:");
			String indexString = m3u8String;
			while ( theRange.location != -1 ) {
				Dictionary<String, Object> segmentInfoDic = new Hashtable<String, Object>();
				// -------------------------------------------------------------
				// parse m3u8 segment string start from key string: #EXTINF
				// -------------------------------------------------------------
				String segmentString = indexString.substring(theRange.location);
				// to find first LF (\n or \r)
				Str.Range lfRange = Str.rangeOfString(segmentString, "\n");
				// Lines are split on \n when one is present, else on \r, so both Unix and old Mac
				// line ends are accepted.
				if( lfRange.location == -1 )
					lfRange = Str.rangeOfString(segmentString, "\r");	
				if( lfRange.location != -1 ) {
					String segmentTitle = "";
					// lfRange is found
					Str.Range segmentLineRange = new Str.Range(0, lfRange.location);
					String segmentTotalInfo = segmentString.substring(segmentLineRange.location, segmentLineRange.location + segmentLineRange.length);
					// skip \r and \n from segmentTotalInfo
					segmentTotalInfo = segmentTotalInfo.replace("\r", "");
					segmentTotalInfo = segmentTotalInfo.replace("\n", "");
			
					// parse segmentTotalInfo as "$EXTINF: duration,title"
					Str.Range dotRange = Str.rangeOfString(segmentTotalInfo, ",");
					if( dotRange.location != -1 ) {
						// The text after the comma, trimmed, so "#EXTINF:10.0, Intro" gives the
						// title "Intro" and "#EXTINF:10.000000," gives none.
						segmentTitle = segmentTotalInfo.substring(dotRange.location + 1).trim();
						if( null == segmentTitle )
							segmentTitle = "";
					}
					if( segmentTitle.length() != 0 )
						segmentInfoDic.put("title", segmentTitle);
				
					// trim segmentTotalInfo to "$EXTINF: duration"
					if( dotRange.location != -1 )
						segmentTotalInfo = segmentTotalInfo.substring(0, dotRange.location);
				
					// split segmentTotalInfo to 3 param -- "#EXTINF:", "duration", "otherParam"
					String [] seps = segmentTotalInfo.split(" ");
					if( null != seps ) {
						for( int i = 0; i < seps.length; ++i ) {
							String segmentInfo = seps[i];
							if( segmentInfo.length() == 0 )
								continue; // nothing need doing 
							
							// check $EXTINF
							if( segmentInfo.startsWith("#EXTINF") ) {
								// Drops the 8 characters of "#EXTINF:", so "#EXTINF:9.97" gives
								// "9.97". A duration that does not parse is stored as -1.
								String durationString = segmentInfo.substring(8);
								float duration = -1.0f;
								try {
									duration = Float.parseFloat(durationString);
								}
								catch (Exception e) {
									duration = -1.0f;
								}
								segmentInfoDic.put(keyM3U8SegmentDuration, duration);
							}
							else {
								// $key=$value
								if( segmentInfo.indexOf("=") != -1 ) {								
									// Only the first "=" splits the pair. A value that holds
									// another "=" is cut short, and a pair with an empty value is
									// skipped.
									String [] vals = segmentInfo.split("=");
									if( vals.length >= 2 ) {
										String param = vals[1].replace("\"", "");
										segmentInfoDic.put(vals[0], param);		
									}
					 			}
							}
						}
					}
				} // lfRange found end
				// end -----------------------------------------------------
				
				// get lf back
				if( -1 == theRange.location )
					break;
				
				// Works from the #EXTINF line again, this time to step past it and reach the lines
				// that follow.
				indexString = indexString.substring(theRange.location);
				// to find first LF (\n or \r)
				lfRange = Str.rangeOfString(indexString, "\n");
				if( lfRange.location == -1 ) {
					lfRange = Str.rangeOfString(indexString, "\r");
					// With no line break after #EXTINF the playlist ends here.
					if( lfRange.location == -1 )
						break;
				}
				// skip past the #EXTINF line
				indexString = indexString.substring(lfRange.location + 1);
				
				// to parse media url if lines start with '#' ignore current line, until line break
				while( true ) {
					// Takes the first line after #EXTINF that is neither blank nor a comment as
					// the segment URL. Every space is removed from it. If no such line exists, the
					// segment keeps an empty URL.
					String mediaURLString = null;
					String urlLineData = indexString;
					
					// first get every line
					lfRange = Str.rangeOfString(urlLineData, "\n");
					if( lfRange.location == -1 ) {
						lfRange = Str.rangeOfString(urlLineData, "\r");
					}
					if( lfRange.location == -1 ) {
						// last line
						mediaURLString = urlLineData;
						urlLineData = "";
					}
					else {
						// line found
						mediaURLString = urlLineData.substring(0, lfRange.location);
						urlLineData = urlLineData.substring(lfRange.location + 1);
					}
					indexString = urlLineData;
					mediaURLString = mediaURLString.replace(" ", "");
					mediaURLString = mediaURLString.replace("\r", "");	
					mediaURLString = mediaURLString.replace("\n", "");	

					// ignore comment line
					if( mediaURLString.length() == 0 || mediaURLString.charAt(0) == '#' ) {
						// where it is no more media url data?
						if( urlLineData.length() == 0 )
							break;
						continue;
					}
					
					// get media url
					segmentInfoDic.put(keyM3U8SegmentMediaURLString, mediaURLString);
					// indexString now starts just after the URL line, so the next #EXTINF search
					// carries on from there.
					break;
				}
			
				// add segmentInfo to list
				M3U8SegmentInfo aInfo = new M3U8SegmentInfo(segmentInfoDic);
				result.addSegmentInfo(aInfo);
			
				// get next segment to continue while loop
				theRange = Str.rangeOfString(indexString, "#EXTINF:");
				
			}// while
		} while (false);
		return result;
	}
	
	/**
	 * Public entry point. It has the same result rules as the parser: null for an empty or
	 * headerless input.
	 */
	public static M3U8SegmentInfoList m3u8SegmentInfoListFromPlainString(String dataStr) {
		return m3u8SegmentInfoListValue(dataStr);
	}
	
	public static class M3U8SegmentInfoList {
		private ArrayList<M3U8SegmentInfo> m_segmentInfoList = new ArrayList<M3U8SegmentInfo>();
		
		public int count() {
			return m_segmentInfoList.size();
		}
		
		public void addSegmentInfo(M3U8SegmentInfo item) {
			assert item != null;
			m_segmentInfoList.add(item);
		}
		
		public M3U8SegmentInfo segmentInfoAtIndex(int index) {
			// An index past the end gives null. A negative index is not checked and throws from
			// ArrayList.
			return index < count() ? m_segmentInfoList.get(index) : null;
		}
	}
	
	public static class M3U8SegmentInfo {
		public float duration = 0.0f;
		public String urlString = "";
		public Dictionary<String, Object> extraParam = new Hashtable<String, Object>();
		
		/**
		 * Moves the two internal keys into typed fields and everything else, including "title",
		 * into extraParam. A null map leaves the defaults. The duration value must be a Float, or
		 * the cast throws.
		 */
		public M3U8SegmentInfo(Dictionary<String, Object> keyVals) {
			if( null != keyVals ) {
				Enumeration<String> allKeys = keyVals.keys();
				while (allKeys.hasMoreElements()) {
					String key = allKeys.nextElement();
					Object val = keyVals.get(key);
					if( key.equals(keyM3U8SegmentDuration) ) {
						this.duration = (Float)val;
						continue;
					}
					if( key.equals(keyM3U8SegmentMediaURLString) ) {
						this.urlString = (String)val;
						continue;
					}
					this.extraParam.put(key, val);
				}
				
			}
				
		}
		/**
		 * Builds a new map with the duration and URL under the same internal keys the constructor
		 * reads, so it can be passed back to the constructor.
		 */
		public Dictionary<String, Object> dictionaryValue() {
			Dictionary<String, Object> result = new Hashtable<String, Object>();
			result.put(keyM3U8SegmentDuration, duration);
			result.put(keyM3U8SegmentMediaURLString, urlString);
			// add extra params
			Enumeration<String> allKeys = extraParam.keys();
			while (allKeys.hasMoreElements()) {
				String key = allKeys.nextElement();
				Object val = extraParam.get(key);
				result.put(key, val);
			}
			return result;
		}
	}
}
