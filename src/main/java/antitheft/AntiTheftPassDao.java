/*
 * Stores the anti-theft password record through an ORMLite DAO taken from the inherited database
 * helper, and attaches two random six-digit strings before each save. Every database method
 * fetches the helper, runs its statements and calls release in a finally block. savePass first
 * empties the table through deleteAll, which acquires and releases the helper on its own.
 */
package antitheft;

import android.content.Context;

import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.security.antitheft.model.AntiTheftPass;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Random;

public class AntiTheftPassDao extends DatabaseHolder {

	/**
	 * Each plain digit r is replaced by digitMap[r], e.g. 0 becomes 9 and 3 becomes 7; all ten
	 * entries are distinct digits.
	 */
	private final int[] digitMap = { 9, 5, 1, 7, 2, 0, 4, 3, 6, 8 };

	public AntiTheftPassDao(Context context) {
		super(context);
	}

	public static AntiTheftPassDao instance;
	private static final Object lock = new Object();

	/**
	 * 生成6位随机数字及其按digitMap映射后的数字
	 */
	private String[] generateRandomPass() {
		StringBuffer buffer = new StringBuffer();
		StringBuffer random = new StringBuffer();
		Random rand = new SecureRandom();

		for (int i = 0; i < 6; i++) {
			int r = rand.nextInt(10);
			buffer.append(String.valueOf(r));
			int mapNum = digitMap[r];
			random.append(String.valueOf(mapNum));
		}
		// Index 0 holds the plain digits and index 1 the mapped ones, so plain 031 pairs with 975.
		return new String[] { buffer.toString(), random.toString() };
	}

	/**
	 * The first caller's context creates the shared instance; contexts passed on later calls are
	 * ignored.
	 */
	public static AntiTheftPassDao getInstance(Context c) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new AntiTheftPassDao(c);
				}
			}
		}
		return instance;
	}

	public boolean deleteAll() {
		boolean b = false;

		try {
			Dao<AntiTheftPass, Integer> passDao = getDatabaseHelper()
					.getAntiTheftPassDao();

			DeleteBuilder<AntiTheftPass, Integer> delete = passDao
					.deleteBuilder();
			// There is no where clause, so every row goes; the result is true only if some row was
			// removed.
			return delete.delete() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			release();
		}
		return b;
	}

	public AntiTheftPass queryPass() {
		AntiTheftPass ret = new AntiTheftPass();

		try {
			Dao<AntiTheftPass, Integer> passDao = getDatabaseHelper()
					.getAntiTheftPassDao();
			QueryBuilder<AntiTheftPass, Integer> where = passDao
					.queryBuilder();
			// queryForFirst yields null when the table is empty; if it throws, the fresh empty
			// AntiTheftPass created above is returned instead.
			ret = passDao.queryForFirst(where.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			release();
		}
		return ret;
	}

	public boolean savePass(AntiTheftPass pass) {
		// 存之前先删除原密码数据
		deleteAll();
		String[] randoms = generateRandomPass();
		pass.setRannum(randoms[0]);
		pass.setRan_pass(randoms[1]);

		boolean b = false;
		try {
			Dao<AntiTheftPass, Integer> passDao = getDatabaseHelper()
					.getAntiTheftPassDao();
			QueryBuilder<AntiTheftPass, Integer> query = passDao
					.queryBuilder();
			query.where().eq("pass", pass.getPass());
			PreparedQuery<AntiTheftPass> prepare = query.prepare();
			AntiTheftPass antiTheftPass = passDao.queryForFirst(prepare);
			if (antiTheftPass == null) {
				passDao.create(pass);
				b = true;
			} else {
				passDao.update(pass);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			release();
		}

		return b;
	}
}
