OS-CREATE-DIR newdir.
