/*
 * Unpacks a bundle file into a new directory: main requires exactly two non-empty arguments, then
 * explodeAssets reads a leading entry count and calls explodeAsset once per entry. Each entry
 * holds a name length, a content length, the name bytes and the content bytes. readBytes copies a
 * fixed byte count from the shared input stream, so entries must be read strictly in order.
 */
package com.melvabex.gdk.remote;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public class AssetExploder{	


	private final Logger logger = Logger.getLogger(AssetExploder.class.getName());
	private String assetDir = null;
	private String assetName = null;

	public AssetExploder(String assetName, String assetDir){
		this.assetDir = assetDir;
		this.assetName = assetName;
	}	
	
	private void execute() throws Exception{
		try{
			explodeAssets(new File(assetName),new File(assetDir));
		}catch(Throwable t){
			throw new Exception(t.getMessage(),t);
		}
	}
	

	private void explodeAssets(File assetFile, File explodeDir) throws Exception{
		Integer numFiles=0;
		DataInputStream dis=null;
	 
		try{
			// mkdirs returns false when the directory already exists, so exploding into an
			// existing directory fails here.
			if(explodeDir.mkdirs()){
				dis = new DataInputStream( new BufferedInputStream( new FileInputStream(assetFile) ));
				numFiles = dis.readInt();
				System.out.println("[Explode] Number of files to explode: " + numFiles);
				// Entries sit back to back with no index, so each call must consume its whole
				// entry before the next begins.
				for(int i=0; i < numFiles;i++) explodeAsset(explodeDir,dis);
			}else{
				throw new Exception("Unable to make dirs");
			}
		}catch(Throwable t){
			explodeDir.deleteOnExit();
			throw new Exception("Unable to explode assets",t);
		}finally{
			try{dis.close();}catch(Exception e){}
		}
	}

	private void explodeAsset(File explodeDir, DataInputStream dis) throws Exception{
		File expFile = null;
		Integer fileNameSize=null;
		Integer fileSize = null;

		try{
			fileNameSize = dis.readInt();
			fileSize = dis.readInt();
			//read to a bytearray output stream...
			ByteArrayOutputStream fileNameStream = new ByteArrayOutputStream(fileNameSize);
			readBytes(fileNameSize,dis,fileNameStream);
			// The name bytes are decoded with the platform default charset.
			String fileName = new String(fileNameStream.toByteArray());
			System.out.println("[Explode] Asset exploded: " + fileName);		
			File candidate = new File(explodeDir,fileName);
			String basePath = explodeDir.getCanonicalPath() + File.separator;
			// Canonical paths resolve "..", so a name like "../x" lands outside basePath and is
			// refused; the trailing separator keeps a sibling such as "out2" from matching "out".
			if(!candidate.getCanonicalPath().startsWith(basePath)){
				throw new Exception("Asset path is outside of the explode directory: " + fileName);
			}
			expFile = candidate;
			expFile.getParentFile().mkdirs();	
			readBytes(fileSize,dis,new FileOutputStream(expFile));	
		}catch(Throwable t){
			try{expFile.deleteOnExit();}catch(Exception e){}
			throw new Exception("Unable to explode file",t);
		}
	}

	private void readBytes(Integer length, InputStream is, OutputStream os) throws Exception{
		byte[] chunk = new byte[4096];
		Integer chunkRead=0;
		Integer chunk2Read=0;
		try{
			// For length 10000 the loop asks for 4096, 4096, then 1808 bytes.
			for(int chunkLeft=length;chunkLeft>0;chunkLeft-=chunkRead){
				chunk2Read = (chunkLeft < chunk.length)?chunkLeft:chunk.length;
				chunkRead = is.read(chunk,0,chunk2Read);
				os.write(chunk,0,chunkRead);
			}
		}finally{
			// The output stream is closed here, so callers hand it over.
			try{os.close();}catch(Exception e){}
		}
	}

	public static void main(String[] args){
		StringBuilder sUsageMessage = new StringBuilder();
		sUsageMessage.append("Usage: java -cp assetBuilder.jar com.melvabex.gdk.remote.AssetExploder <asset filename.bin> <assetoutput directory>");
		try{
			if(args.length !=2) throw new Exception("Invalid number of parameters!");
			for(String arg:args){
				if((arg==null) || (arg.length()==0)){
					throw new Exception("Invalid parameter!");
				}
			}
			new AssetExploder(args[0],args[1]).execute();
		}catch(Throwable t){
			System.out.println(t.getMessage());
			System.out.println(sUsageMessage.toString());	
			t.printStackTrace();
		}
	}
}
