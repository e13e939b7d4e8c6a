/*
 * Converts each .xlsx workbook in a folder named in config.properties into a server JSON file and
 * a client Lua table file. It first empties both output folders, then reads only the first sheet
 * of each workbook. Rows 0, 1 and 2 of that sheet give each column's export flags, value type and
 * field name, and data rows start at index 4. For each data row, flagged cells go into a server
 * JSON object and a client JSON object and are written as Lua fields. The shared counters curRow
 * and curCol track the cell being read, so that any failure can name its position.
 */
package com.calnevia.generatejavacode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class GenerateConfig {

	/**
	 * All work runs in this single method; an exception that escapes the per-cell handlers ends
	 * the whole run through the outer catch.
	 */
	public static void main(String[] args) {

		// These hold the 1-based sheet position of the current cell, for error messages; -1 means
		// no data cell has been reached yet.
		int curRow = -1;
		int curCol = -1;
		try {
	
			Properties pro = new Properties();
			FileInputStream in = new FileInputStream("config.properties"); //输入流
			// Reading as ISO-8859-1 keeps each file byte as one char, so the re-decoding below can
			// turn those bytes back into UTF-8 paths, for example folder names with Chinese
			// characters.
			pro.load(new InputStreamReader(in, "ISO-8859-1"));
			in.close();
	
			String path = pro.getProperty("filePath");
			String outputSvrpath = pro.getProperty("outputServerPath");
			String outputClientpath = pro.getProperty("outputClientPath");
	
			path = new String(path.getBytes("ISO-8859-1"),"utf-8");
			outputSvrpath = new String(outputSvrpath.getBytes("ISO-8859-1"),"utf-8");
			outputClientpath = new String(outputClientpath.getBytes("ISO-8859-1"),"utf-8");
			
			
			//删除文件夹所有文件
			File dir = new File(outputSvrpath);
			// Only the entries directly in the folder are removed, and File.delete returns false
			// rather than throwing for a non-empty subfolder.
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}
			}
	
			dir = new File(outputClientpath);
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}
			}
	
			File inputDir = new File(path);
			if (!inputDir.isDirectory()) {
				System.out.println("路径不是文件夹：" + path);
				return;
			}
	
			String[] children = inputDir.list();
			
			for (int i = 0; i < children.length; i++) {
				// Names starting with "~$" are the lock files Excel creates beside open workbooks.
				if (children[i].startsWith("~$")) {
					continue;
				}
				File excel = new File(inputDir, children[i]);
				XSSFWorkbook wb = null;
				if (excel.isFile() && excel.exists()) { // 判断文件是否存在
					// 跳过以点开头的隐藏文件
					if (excel.getName().indexOf('.') == 0) {
						continue;
					}

					try {
						// A file that can't be opened as an .xlsx workbook is reported and skipped
						// instead of stopping the run.
						wb = new XSSFWorkbook(excel);
					} catch (Exception e) {
						e.printStackTrace();
					}
	
					if(wb == null){
						continue;
					}
	
					XSSFSheet sheet = wb.getSheetAt(0);
					
					int lastRowIndex = sheet.getLastRowNum();
					
					JSONArray arrlistSvr = new JSONArray();
					JSONArray arrlistClient = new JSONArray();
					int cIndex;
					int index;
					// Row 0 holds the flags, row 1 the types and row 2 the field names; the column
					// range comes from row 0 alone, so a data cell past row 0's last cell is never
					// read.
					XSSFRow row = sheet.getRow(0);
					XSSFRow row1 = sheet.getRow(1);
					XSSFRow row2 = sheet.getRow(2);
					int firstCellIndex = row.getFirstCellNum();
					int lastCellIndex = row.getLastCellNum();
					
					StringBuilder clientStr = new StringBuilder();
					String sheetName = sheet.getSheetName();

					//下划线转驼峰
					String[] sp = sheetName.split("_");
					String clientSheetName = "";
					// Example: "item_base" becomes "ItemBase"; an empty piece, as in "a__b", makes
					// substring throw and ends the run.
					for(int x = 0; x < sp.length; x++){
						clientSheetName = clientSheetName+sp[x].substring(0,1).toUpperCase()+sp[x].substring(1);
					}
					
					clientStr.append("local " + clientSheetName + " = {");
					
					// Index 4 is the fifth sheet row, so row 3 is never read.
					for (index = 4; index <= lastRowIndex; index++) {
	
						if(sheet.getRow(index) == null){
							if(clientSheetName.contains("tb_")){
								System.out.println(children[i] + "异常");
								break;
							}
							continue;
						}
						
						XSSFCell firstCell = sheet.getRow(index).getCell(0);
						// A row counts only when column A has a raw value; a row with an empty
						// first cell adds nothing to either output.
						if (firstCell == null || firstCell.getRawValue() == null || "".equals(firstCell.getRawValue())) {
							continue;
						}
	
						// Example: index 4 is reported as row 5, matching the row number Excel
						// shows.
						curRow = (index) + 1;//输出Excel的行
						clientStr.append("\n\t{ ");
	
						boolean isFirstCell = true;
						JSONObject obSvr = new JSONObject();
						JSONObject obClient = new JSONObject();
						// getLastCellNum is one past the last cell, hence the strict less-than.
						for (cIndex = firstCellIndex; cIndex < lastCellIndex; cIndex++) {
							XSSFCell cell = row.getCell(cIndex);

							curCol = cIndex + 1;//输出Excel的列
							
							// A column is exported only if its flag contains s, S, c or C. A
							// missing row 0 cell leaves the column out; a present one must hold text.
							if (cell == null || !cell.getStringCellValue().contains("s") && !cell.getStringCellValue().contains("S") && !cell.getStringCellValue().contains("c") && !cell.getStringCellValue().contains("C")) {
								continue;
							}
	
							XSSFCell cell1 = row1.getCell(cIndex);
							XSSFCell cell2 = row2.getCell(cIndex);
	
							if(sheet.getRow(index) == null){
								continue;
							}
	
							XSSFCell cellN = sheet.getRow(index).getCell(cIndex);
	
							// A flagged column whose type or name cell is missing throws here and
							// aborts the run through the outer catch.
							String name = toLowerCaseFirstOne(cell2.getStringCellValue());
							String type = cell1.getStringCellValue();
	
							String valueStr =null;
							// Array cells hold '#'-separated items, e.g. "1#2#3" with type "int[]"
							// gives [1,2,3]; the element type is found with contains in the order
							// String, int, float, boolean, and a type that matches none of these
							// gives an empty array.
							if (type.contains("[]")) // 是数组
							{
								JSONArray arr = new JSONArray();
	
								StringBuilder _arrStr = new StringBuilder();
								
								if (cellN != null) {
									try{
										// A number is turned into cell text so that split can work
										// on it; Double.valueOf then intValue accepts "2.0" and
										// truncates "2.7" to 2.
										if(cellN.getCellType().equals(CellType.NUMERIC)){
											cellN.setCellType(CellType.STRING);
										}
										String value = cellN.getStringCellValue();
										String[] values = value.split("#");
										// Splitting "" yields one empty item, so this check leaves
										// an empty cell as an empty array instead of failing on a
										// number parse.
										if (value.length() > 0) {
											for (int j = 0; j < values.length; j++) {
												String str = values[j];
												if (type.contains("String")) {
													arr.add(str);
												} else if (type.contains("int")) {
													arr.add(Double.valueOf(str).intValue());
												} else if (type.contains("float")) {
													arr.add(Float.valueOf(str));
												} else if (type.contains("boolean")) {
													arr.add(Boolean.valueOf(str));
												}
											}
										}
									}catch(Exception ex){
										System.out.println("table: " + children[i] + "; sheet: " + sheetName);
										System.out.println("\t---> row index:" + curRow + ", cell index:" + curCol);
										ex.printStackTrace();
										// Exit status 1 stops the whole export. Outputs already
										// deleted or written for earlier files stay as they are.
										System.exit(1);
									}
								}
	
								// An s or S flag sends the value to the server object, a c or C
								// flag to the client object, and "sc" to both.
								if (cell.getStringCellValue().contains("s")|| cell.getStringCellValue().contains("S")) {
									obSvr.put(name, arr);
								}
								if (cell.getStringCellValue().contains("c")|| cell.getStringCellValue().contains("C")) {
									obClient.put(name, arr);
									// Builds a Lua table literal, e.g. ["a","b"] becomes {"a","b"}
									// and [true,false] becomes {1,0}.
									_arrStr.append("{");
									for (int x = 0; x < arr.size(); x++) {
										if (type.contains("String")) {
											StringBuilder newValue = new StringBuilder();
											for(int t = 0; t < arr.getString(x).length(); t ++)
											{
												char c = arr.getString(x).charAt(t);
												// Prefixes newline, quote and backslash with a
												// backslash so the text stays inside a Lua string,
												// e.g. a"b is written as "a\"b".
												if(c == '\n' || c == '\"' || c == '\\')
												{
													newValue.append("\\");
												}
												newValue.append(c);
											}
											_arrStr.append("\"" + newValue + "\"");
										} else if (type.contains("int")) {
											_arrStr.append(arr.get(x));
										} else if (type.contains("float")) {
											_arrStr.append(arr.get(x));
										} else if (type.contains("boolean")) {
											if(arr.getBooleanValue(x) == true){
												_arrStr.append(1);
											}
											else{
												_arrStr.append(0);
											}
										}
										if(x <arr.size()-1){
											_arrStr.append(",");
										}
									}
									_arrStr.append("}");
									valueStr = _arrStr.toString();
								}
								
							} 
							else if (type.equals("String")) {
								String value = "";
								if(cellN != null){
									try{
										if(cellN.getCellType().equals(CellType.STRING)){
											value = cellN.getStringCellValue();
										}
										else if(cellN.getCellType().equals(CellType.NUMERIC)){
											cellN.setCellType(CellType.STRING);
											value = cellN.getStringCellValue();
											
										}
										else if(cellN.getCellType().equals(CellType.BOOLEAN)){
											value = String.valueOf(cellN.getBooleanCellValue());
										}
										else if(cellN.getCellType().equals(CellType.FORMULA)){
											// For a formula cell the raw value is the stored
											// result text, not the formula.
											value = String.valueOf(cellN.getRawValue());
										}
								
									}catch(Exception ex){
										
										
										System.out.println("table: " + children[i] + "; sheet: " + sheetName);
										System.out.println("\t---> row index:" + curRow + ", cell index:" + curCol);
										ex.printStackTrace();
										System.exit(1);
									}
								}
								
								if (cell.getStringCellValue().contains("s")|| cell.getStringCellValue().contains("S")) {
									obSvr.put(name, value);
								}
								if (cell.getStringCellValue().contains("c")|| cell.getStringCellValue().contains("C")) {
									obClient.put(name, value);
									StringBuilder newValue = new StringBuilder();
									for(int x = 0; x < value.length(); x ++)
									{
										char c = value.charAt(x);
										if(c == '\n' || c == '\"' || c == '\\')
										{
											newValue.append("\\");
										}
										newValue.append(c);
									}
									valueStr = "\"" + newValue.toString() + "\"";
								}
	
							} 
							else if (type.equals("int")) {
								int value = 0;
								try{
									// The cast truncates, so 3.9 becomes 3; a text cell makes
									// getNumericCellValue throw, which reports the position and
									// exits.
									value = (cellN == null) ? 0 : (int) cellN.getNumericCellValue();
								}catch(Exception ex){
									System.out.println("table: " + children[i] + "; sheet: " + sheetName);
									System.out.println("\t---> row index:" + curRow + ", cell index:" + curCol);
									ex.printStackTrace();
									System.exit(1);
								}
	
	
								if (cell.getStringCellValue().contains("s")|| cell.getStringCellValue().contains("S")) {
									obSvr.put(name, value);
								}
								if (cell.getStringCellValue().contains("c")|| cell.getStringCellValue().contains("C")) {
									obClient.put(name, value);
									valueStr = Integer.toString(value);
								}
	
							} 
							else if (type.equals("long")) {
								long value = 0;
								try{
									value = (cellN == null) ? 0 : (long) cellN.getNumericCellValue();
								}catch(Exception ex){
									System.out.println("table: " + children[i] + "; sheet: " + sheetName);
									System.out.println("\t---> row index:" + curRow + ", cell index:" + curCol);
									ex.printStackTrace();
									System.exit(1);
								}
								
	
								if (cell.getStringCellValue().contains("s")|| cell.getStringCellValue().contains("S")) {
									obSvr.put(name, value);
								}
								if (cell.getStringCellValue().contains("c")|| cell.getStringCellValue().contains("C")) {
									obClient.put(name, value);
									valueStr = Long.toString(value);
								}
							} 
							else if (type.equals("float")) {
								float value = 0;
								try{
									value = (cellN == null) ? 0 : (float) cellN.getNumericCellValue();
								}catch(Exception ex){
									System.out.println("table: " + children[i] + "; sheet: " + sheetName);
									System.out.println("\t---> row index:" + curRow + ", cell index:" + curCol);
									ex.printStackTrace();
									System.exit(1);
								}
								
	
								if (cell.getStringCellValue().contains("s")|| cell.getStringCellValue().contains("S")) {
									obSvr.put(name, value);
								}
								if (cell.getStringCellValue().contains("c")|| cell.getStringCellValue().contains("C")) {
									obClient.put(name, value);
									valueStr = Float.toString(value);
								}
							} 
							else if (type.equals("boolean")) {
								Boolean value = false;
								
								try{
									// Only a real boolean cell is accepted; text such as "TRUE"
									// throws and stops the export.
									value = cellN != null && cellN.getBooleanCellValue();
								}catch(Exception ex){
									System.out.println("table: " + children[i] + "; sheet: " + sheetName);
									System.out.println("\t---> row index:" + curRow + ", cell index:" + curCol);
									ex.printStackTrace();
									System.exit(1);
								}
								
	
								if (cell.getStringCellValue().contains("s")|| cell.getStringCellValue().contains("S")) {
									obSvr.put(name, value);
								}
								if (cell.getStringCellValue().contains("c")|| cell.getStringCellValue().contains("C")) {
									obClient.put(name, value);
									// Lua output writes booleans as 1 or 0 rather than true or
									// false.
									valueStr = value?"1":"0";
								}
							}
							// valueStr stays null for server-only columns, so such columns add
							// nothing to the Lua row.
							if(valueStr!=null){
								if(!isFirstCell){
									clientStr.append(", ");
								}
								clientStr.append(name +"=" + valueStr);
								isFirstCell = false;
							}
						}
	
						// The comma choice compares against the sheet's last row index, so when
						// trailing rows are skipped the last written row keeps a comma, which Lua
						// table syntax accepts.
						if (index != lastRowIndex) {
							clientStr.append(" },");
						}
						else{
							clientStr.append(" }");
						}
	
						// Rows whose exported columns are all client-only add no entry to the
						// server list, and the same holds the other way round.
						if (obSvr.size() > 0) {
							arrlistSvr.add(obSvr);
						}
						if (obClient.size() > 0) {
							arrlistClient.add(obClient);
						}
					}

					// Example result: "local ItemBase = {\n\t{ id=1, name=\"a\" }\n}\nreturn
					// ItemBase".
					clientStr.append("\n}\n" + "return " + clientSheetName);
					
					// A file is written only when at least one row produced data; since the output
					// folders were emptied earlier, such a sheet is left with no output file.
					if (arrlistSvr.size() > 0) {
						// 创建文件数据对应的文件
						// The path is joined by plain concatenation, so outputServerPath and
						// outputClientPath must end with a separator.
						File file = new File(outputSvrpath + sheet.getSheetName() + ".json");
						if (!file.exists()) {
							file.createNewFile();
						}
						// Without an append flag, FileWriter replaces any existing content.
						FileWriter fw = new FileWriter(file.getAbsoluteFile(), StandardCharsets.UTF_8);
						BufferedWriter bw = new BufferedWriter(fw);
	
						// The server file has the shape {"tb": sheet name, "param": [one object
						// per row]}.
						JSONObject js = new JSONObject();
						js.put("tb", sheet.getSheetName());
						js.put("param", arrlistSvr);
						bw.write(js.toString());
						bw.close();
					} 
	
					if (arrlistClient.size() > 0) {
						// The Lua file takes the camel-case name while the JSON file takes the raw
						// sheet name, e.g. ItemBase.lua and item_base.json.
						File file = new File(outputClientpath + clientSheetName +  ".lua");
						if (!file.exists()) {
							file.createNewFile();
						}
						FileWriter fw = new FileWriter(file.getAbsoluteFile(), StandardCharsets.UTF_8);
						BufferedWriter bw = new BufferedWriter(fw);
					 
					 	String s = clientStr.toString();
						
					 	bw.write(s);
						bw.close();
					} 
					// Releases the workbook file without saving the in-memory cell changes.
					wb.getPackage().revert();
					
				} else {
					System.out.println("找不到指定的文件");
				}
			}
			System.out.println("导完啦~");

		} catch (Exception e) {
			System.out.println();
			e.printStackTrace();
			System.out.println("第" + curRow + "行,第" + curCol + "列");
		}
	}

	/**
	 * Lowercases only the first character, e.g. "ItemId" becomes "itemId"; an empty string makes
	 * charAt throw.
	 */
	public static String toLowerCaseFirstOne(String s) {
		if (Character.isLowerCase(s.charAt(0))) {
			return s;
		} else {
			return (new StringBuilder()).append(Character.toLowerCase(s.charAt(0))).append(s.substring(1)).toString();
		}
	}
}
