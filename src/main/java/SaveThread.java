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
		// Record layout is a 4-byte length header, then sound, language and completion at 5..7,
		// slots at 8..75, five ints at 76..95 and fifteen record bytes at 96..110.
		byte[] data = new byte[111];

		//	sound answer
		data[5] = (byte) this.settings.soundAnswer;

		//	language
		data[6] = this.settings.language;

		//	game completed flag
		data[7] = this.settings.gameCompleted;

		//	arrays
		System.arraycopy(this.settings.savedGame, 0, data, 8, 68);

		for (int i = 0; i < 5; ++i)
		{
			// Each score takes 4 bytes, so score i starts at 76 + 4*i; score 4 ends at byte 95.
			GameSave.writeIntAt(this.settings.highScores[i], data, 76 + (i << 2));

			for (int j = 0; j < 3; ++j)
			{
				data[96 + i * 3 + j] = (byte) this.settings.highScoreNames[i][j];
			}
		}

		//	record length header
		GameSave.writeIntAt(111, data, 0);

		//	on a short write, store an empty header instead
		if (GameSave.saveRecord("S0", 0, 111, data) != 111)
		{
			GameSave.writeIntAt(0, data, 0);
			GameSave.saveRecord("S0", 0, 4, data);
		}
	}
}
