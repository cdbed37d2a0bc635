package com.melvabex.gdk.remote;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import org.xml.sax.XMLReader;

/**
 * Packs the files listed in one or more XML manifests into a single binary bundle, resolving the
 * ${lang} token to the given language.
 */
public class AssetBuilder{

	/**
	 * Regex for the literal text ${lang}.
	 */
	private static final String LANG_TOKEN = "\\$\\{lang\\}";
	private String[] assetManifests = null;
	private String assetName = null;
	private String assetLang = null;

	public AssetBuilder(String assetLang, String assetName, String... assetManifests){
		this.assetLang = assetLang;
		this.assetName = assetName;
		this.assetManifests = assetManifests;
	}

	/**
	* The main method to drive the Asset Builder.
	*/
	private void execute() throws Exception{
		try{
			compileAssets(compileManifestFiles());
		}catch(Throwable t){
			throw new Exception(t.getMessage(),t);
		}
	}

	/**
	* Given the list of manifests - compile the consolidated list of files for all manifests.
	* @return map of assets.
	*/
	private Map<String,File> compileManifestFiles() throws Exception{
		// Keyed by resolved path, so a file named by several manifests is bundled once.
		Map<String,File> manifestFiles = new HashMap<String,File>();
		for(String assetManifest:assetManifests){
			compileManifestFiles(manifestFiles,new File(assetManifest));
		}
		return manifestFiles;		
	}

	/**
	* Method to compile a list of files given a specific manifest.
	*/
	private Map<String,File> compileManifestFiles(Map<String,File> manifestFiles,File fManifest) throws Exception{
		try{
			Elements filePaths = buildManifest(fManifest).getChildElements("file");
			for(int i=0; i < filePaths.size();i++){
				Element filePath = filePaths.get(i);
				//seed language for path if necessary
				String newFilePath = filePath.getValue().trim().replaceAll(LANG_TOKEN,Matcher.quoteReplacement(assetLang)); //remove any surrounding whitespace
				if(!manifestFiles.containsKey(newFilePath)){	
					// Paths resolve against the manifest's own directory, not the working
					// directory.
					manifestFiles.put(newFilePath,new File(fManifest.getParentFile(),newFilePath));
				}
			}	
			return manifestFiles;
		}catch(Throwable t){
			throw new Exception("Unable to compile a list of all files listed in the manifest: " + t.getMessage(),t);
		}
	}

	/**
	* Method to marshall the manifest into an Element
	*/
	private Element buildManifest(File fManifest) throws Exception{
		Element eManifest = null;
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// External entities are turned off so a manifest cannot pull outside content into the
			// parse.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Non-validating. Only the root element's direct "file" children are used.
			eManifest = new Builder(reader,false).build(fManifest).getRootElement();
		}catch(Throwable t){
			t.printStackTrace();
			throw new Exception("Unable to acquire and marshall the Manifest: " + fManifest.getAbsolutePath());
		}
		return eManifest;
	}

	/**
	* Method to write all assets into the asset file: the number of assets followed by each asset.
	*/
	private void compileAssets(Map<String,File> manifestFiles) throws Exception{
		File assetFile= new File(assetName);
		DataOutputStream dos =null;
		try{
			// Layout is an int count, then per asset: int name length, int data length, name
			// bytes, data bytes. For example, "img/a.png" of 100 bytes takes 4+4+9+100 = 117 bytes
			// after the 4-byte count.
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(assetFile)));
			dos.writeInt(manifestFiles.size());
			// HashMap order, so assets are not written in manifest order.
			for(String filePath:manifestFiles.keySet()){
				writeAsset(filePath,manifestFiles.get(filePath),dos);
			}
			System.out.println(manifestFiles.size() + " assets compiled into: " + assetFile.getAbsolutePath());
		}catch(Throwable t){
			// The file is removed only when the JVM exits, not here.
			assetFile.deleteOnExit(); //On Failure - delete the assetfile
			throw new Exception("Unable to compile assets: " + t);
		}finally{
			try{dos.flush();}catch(Exception e){}
			try{dos.close();}catch(Exception e){}
		}
	}

	/**
	* Method to write an asset to the assetFile stream ...
	*/
	private void writeAsset(String assetPath, File assetFile,DataOutputStream dos) throws Exception{
		DataInputStream dis = null;
		byte[] chunk = new byte[4096];
		try{
			// Backslashes become '/' first so a leading '\' is stripped too: "\img\a.png" becomes
			// "img/a.png".
			String sFilePath = pathCleanup(pathSlashes(assetPath));
			System.out.println("[Compile] Asset: " + assetFile.getPath());
			System.out.println("[Compile] AssetName: " + sFilePath);
			System.out.println("[Compile] Filesize: " + assetFile.length());
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(assetFile)));
			//populate the dos with the Filename into the stream...	
			byte[] filePathBytes = sFilePath.getBytes();
			// Both lengths come before the name bytes, the order AssetExploder reads them in.
			dos.writeInt(filePathBytes.length);
			dos.writeInt((int)assetFile.length());	
			dos.write(filePathBytes);
			int rLen=0;
			while((rLen=dis.read(chunk))>0){
				dos.write(chunk,0,rLen);
			}
			dos.flush();
		}finally{
			try{dis.close();}catch(Exception e){}
		}
	}

	/**
	* Method replaces the ' \\ ' with forward ' / ';
	*/
	private String pathSlashes(String oldPath) throws Exception{
		return oldPath.replace("\\","/");
	}

	/**
	* Method removes a leading ' / ' character - so it is not emitted in the underlying bundle ...	
	*/
	private String pathCleanup(String oldPath) throws Exception{
		String newPath = oldPath;
		// Only one leading slash is removed: "//x" becomes "/x".
		if(oldPath.startsWith("/")){
			newPath = new StringBuilder(newPath).deleteCharAt(0).toString();
		}	
		return newPath;
	}

	public static void main(String[] args){
		StringBuilder sUsageMessage = new StringBuilder();
		sUsageMessage.append("Usage: java -jar assetBuilder.jar <asset language> <asset filename.bin> <asset manifest filepath> ... ");
		try{
			// Language, bundle name and at least one manifest are required, each non-empty.
			if(args.length <3) throw new Exception("Invalid number of parameters!");
			for(String arg:args){
				if((arg==null) || (arg.length()==0)){
					throw new Exception("Invalid parameter!");
				}
			}
			new AssetBuilder(args[0],args[1],Arrays.copyOfRange(args,2,args.length)).execute();
		}catch(Throwable t){
			System.out.println(t.getMessage());
			System.out.println(sUsageMessage.toString());	
		}
	}

}
