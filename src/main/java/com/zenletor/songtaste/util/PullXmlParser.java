/*
 * Turns an XML string describing one song into a SongInfo by walking pull-parser events and
 * copying the text inside known tags into its fields. A single static parser serves every call,
 * and each call restarts it with setInput. So calls must not overlap, or one would reset the
 * other's position.
 */
package com.zenletor.songtaste.util;

import android.util.Xml;

import com.zenletor.songtaste.bean.SongInfo;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class PullXmlParser 
{
	private static XmlPullParser parser=Xml.newPullParser();
	public static SongInfo parse(String str) throws Exception{
		SongInfo songInfo=null;
		int event_type;
		parser.setInput(new StringReader(str));
		event_type=parser.getEventType();
		while(event_type!=XmlPullParser.END_DOCUMENT){
			switch(event_type){
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the first event, so songInfo exists before any tag is
					// handled.
					songInfo=new SongInfo();
					break;
				case XmlPullParser.START_TAG:
					if(parser.getName().equals("code")){
						// Moves onto the text inside the tag. For an empty element such as <url/>,
						// the next event is END_TAG and getText returns null.
						parser.next();
						// A missing or non-numeric code throws out of parse, because it has no
						// try. The same holds for iscollection.
						songInfo.code = Integer.parseInt(parser.getText());
					}else if(parser.getName().equals("singer_name")){
						parser.next();
						songInfo.singerNname=parser.getText();
					}else if(parser.getName().equals("song_name")){
						parser.next();
						songInfo.songName=parser.getText();
					}else if(parser.getName().equals("url")){
						parser.next();
						songInfo.url=parser.getText();
					}else if(parser.getName().equals("Mlength")){
						parser.next();
						// Bad numbers for Mlength, Msize and Mbitrate are ignored, so the field
						// keeps its default value.
						try{
							songInfo.duration=Double.parseDouble(parser.getText());
						}catch (Exception e) {
						}
					}else if(parser.getName().equals("Msize")){
						parser.next();
						try{
							songInfo.size=Integer.parseInt(parser.getText());
						}catch (Exception e) {
						}
					}else if(parser.getName().equals("Mbitrate")){
						parser.next();
						try{
							songInfo.bitrate=Integer.parseInt(parser.getText());
						}catch (Exception e) {
						}
					}else if(parser.getName().equals("iscollection")){
						parser.next();
						songInfo.iscollection=Integer.parseInt(parser.getText());
					}
					break;
                default:
                    break;
				}
			// After a matched tag, this moves past its text. For <code>200</code>, code becomes
			// 200 and the loop goes on at the closing tag.
			event_type=parser.next();
		}
		return songInfo;
	}

}
