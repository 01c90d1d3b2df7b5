/*
 * Loads the server config and falls back to a default-built config, so callers never get null.
 */
package tool;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;

import structure.File_and_Directory_Address;
import structure.Struct_System_Config;

/**
 * サーバーコンフィグファイルの読み込み
 */
public class Tool_System_Config_IO {

	private String filename;					// コンフィグファイル

	public Tool_System_Config_IO(String filename) {
		this.filename = filename;
	}

	/**
	 * コンフィグを読み込んで返す。読めない場合は初期値のコンフィグを返す
	 */
	public Struct_System_Config getStruct_System_Config() {
		try (XMLDecoder xml = new XMLDecoder(new BufferedInputStream(new FileInputStream(filename)))) {
			return (Struct_System_Config) xml.readObject();
		} catch (Exception e) {
			// コンフィグが無いのでエラーは常に出力する
			e.printStackTrace();
			// Logs through a Tool_LogOut made here with mode true, since no config is at hand to
			// choose the mode; Tool_LogOut needs no config, so this path never calls back into
			// this class.
			File_and_Directory_Address addr = new File_and_Directory_Address();
			new Tool_LogOut(addr.getDir_current() + addr.getFile_log()).out(true, getClass().getName(), "Config Read Error:" + filename);
			// Every field of this default is 0 or false, so classes that take logmode1 from it log
			// no errors.
			return new Struct_System_Config();
		}
	}
}
