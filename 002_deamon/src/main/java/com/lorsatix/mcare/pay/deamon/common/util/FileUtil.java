/*
 * Static file helpers for pay texts: one writes a text to a per-day file under a per-year folder,
 * and the other reads a file back as a list of lines.
 */
package com.lorsatix.mcare.pay.deamon.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

	private static Logger logger = LoggerFactory.getLogger(FileUtil.class);

	/**
	 * @추가 전문텍스트를 연도별 디렉토리 아래 날짜별 파일로 기록한다.
	 * @param payText
	 * @throws IOException
	 */
	public static File createPayTextFile(String payText) throws IOException {
		Calendar cal = Calendar.getInstance();
		// The path is relative to the process's working directory, and the year folder and the
		// file name both come from this one Calendar, so they stay consistent.
		File storeDir = new File("." + File.separator + "paytext" + File.separator + cal.get(Calendar.YEAR));

		if (!storeDir.exists()) {
			storeDir.mkdirs();
			logger.info("전문 저장할 디렉토리 생성");
		}

		String paytextFileName = new SimpleDateFormat("yyyyMMdd").format(cal.getTime()) + "_paytext";

		File paytextFile = new File(storeDir, paytextFileName);
		BufferedWriter bw = null;
		try {
			// FileWriter without append mode replaces the file, so a second call on the same day
			// keeps only the latest text.
			bw = new BufferedWriter(new FileWriter(paytextFile));
			bw.write(payText);
			bw.flush();
			bw.close();
			logger.info("전문파일 생성 완료 - " + paytextFile);
		} catch (IOException e) {
			logger.error("파일쓰기 에러", e);
			throw e;
		} finally {
			try {
				if (bw != null)
					bw.close();
			} catch (IOException e) {
				logger.error("발생하지 않는 에러", e);
			}
		}
		return paytextFile;
	}

	/**
	 * @추가 재처리 할 파일을 읽기 위한 함수로 파일읽어서 list 로 반환.
	 * @param filePath
	 * @throws IOException
	 */
	public static List<String> readPayRecoveryFile(String filePath) throws IOException {
		List<String> resultList = new ArrayList<String>();
		BufferedReader br = null;
		try {
			File file = new File(filePath);
			// A missing file is not an error: the empty list is returned.
			if (file.exists()) {
				br = new BufferedReader(new FileReader(file));
				// Reads line by line while the reader reports more input; the finally block closes
				// the reader on both the normal and the failing path.
				while (br.ready()) {
					resultList.add(br.readLine());
				}
			}

			return resultList;

		} catch (IOException e) {
			logger.error("파일읽기 에러", e);
			throw e;
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				logger.error("발생하지 않는 에러", e);
			}
		}

	}
}
