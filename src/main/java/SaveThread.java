final class SaveThread extends Thread
{
	/**
	 * Game object
	 */
	private GameSave settings;

	/**
	 * SaveThread constructor
	 * @param gameObj
	 */
	SaveThread(GameSave gameObj)
	{
		this.settings = gameObj;
	}

	/*
	 * Thread running algorithm
	 */
	public final void run()
	{
		int len;
		// Record layout is a 4-byte length header, then version, difficulty and sound at 5..7,
		// slots at 8..75, five ints at 76..95 and fifteen record bytes at 96..110.
		byte[] data = new byte[111];

		//	version
		data[5] = (byte) this.settings.version;

		//	difficulty
		data[6] = this.settings.difficulty;

		//	sound flag
		data[7] = this.settings.sound;

		//	arrays
		System.arraycopy(this.settings.slots, 0, data, 8, 68);

		for (int i = 0; i < 5; ++i)
		{
			// Each score takes 4 bytes, so score i starts at 76 + 4*i; score 4 ends at byte 95.
			GameSave.writeInt(this.settings.scores[i], data, 76 + (i << 2));

			for (int j = 0; j < 3; ++j)
			{
				data[96 + i * 3 + j] = (byte) this.settings.records[i][j];
			}
		}

		//	record length header
		GameSave.writeInt(111, data, 0);

		//	on a short write, store an empty header instead
		if ((len = GameSave.saveRecord("S0", 0, 111, data)) != 111)
		{
			GameSave.writeInt(0, data, 0);
			GameSave.saveRecord("S0", 0, 4, data);
		}
	}
}
