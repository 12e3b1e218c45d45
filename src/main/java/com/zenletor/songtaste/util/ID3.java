/*
 * Reads MP3 tags with mp3agic: the album name from an ID3v1 tag, and the embedded cover image from
 * an ID3v2 tag, which is written as raw bytes to a file. Errors are swallowed, so callers get
 * null, an empty string or false instead of an exception. main runs both on fixed paths.
 */
package com.zenletor.songtaste.util;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.RandomAccessFile;

public class ID3 {

	public static void main(String[] args){
		System.out.println("HEllo");
		String path="/Users/alex/Desktop/music/尹美莱+-+ALWAYS.mp3";
		String savePath="/Users/alex/Desktop/music/1.png";
		System.out.println(getID3v1Album(path));
		System.out.println(getID3v2AlbumArtwork(path, savePath));
		
	}
	/**
	 * Returns null if the file can't be opened or parsed, or if it has no ID3v1 tag.
	 */
	public static ID3v1 getID3v1(String path){
		ID3v1 id3v1Tag=null;
		try {
			Mp3File mp3File=new Mp3File(path);
			if(mp3File.hasId3v1Tag()){
				id3v1Tag=mp3File.getId3v1Tag();
			}
		} catch (Exception e) {
		}
		return id3v1Tag;
	}
	public static String getID3v1Album(String path){
		ID3v1 id3v1Tag=getID3v1(path);
		// A missing tag becomes "" so callers need no null check for the tag itself.
		return id3v1Tag==null?"":id3v1Tag.getAlbum();
	}
	
	/**
	 * Returns false when there is no ID3v2 tag or no embedded image, or when reading or writing
	 * throws.
	 */
	public static boolean getID3v2AlbumArtwork(String path,String savePath){
		boolean bSuccess=false;
		try{
			Mp3File mp3File=new Mp3File(path);
			if(mp3File.hasId3v2Tag()){
				ID3v2 id3v2Tag=mp3File.getId3v2Tag();
				byte[] imageData=id3v2Tag.getAlbumImage();
				if(imageData!=null)
				{
					id3v2Tag.getAlbumImageMimeType();
					// The bytes are saved as they are, whatever image format they hold, so the
					// extension of savePath decides only the name.
					RandomAccessFile file=new RandomAccessFile(savePath, "rw");
					file.write(imageData);
					// An older, longer file at savePath must not keep its tail.
					file.setLength(imageData.length);
					file.close();
					bSuccess=true;
				}
			} 
		}catch (Exception e) {
			
		}
		return bSuccess;
	}
}
