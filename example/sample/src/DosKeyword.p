DOS "dir".
